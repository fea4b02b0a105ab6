// Stand-in for the Mapbox maps SDK's style sources: a GeoJSON source keeps its id and geometry.
package com.mapbox.mapboxsdk.style.sources

import com.mapbox.geojson.Geometry

abstract class Source(val id: String)

class GeoJsonSource(id: String, val geometry: Geometry?) : Source(id)
