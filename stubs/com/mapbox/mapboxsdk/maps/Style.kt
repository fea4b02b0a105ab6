// Stand-in for the Mapbox maps SDK's Style: keeps the style URI and the sources and layers added to it (a layer goes on
// top when no layer has the id to go below); nothing is drawn.
package com.mapbox.mapboxsdk.maps

import com.mapbox.mapboxsdk.style.layers.Layer
import com.mapbox.mapboxsdk.style.sources.Source

class Style internal constructor(val uri: String) {
    fun interface OnStyleLoaded {
        fun onStyleLoaded(style: Style)
    }

    private val sourceMap = LinkedHashMap<String, Source>()
    private val layerList = ArrayList<Layer>()
    val sources: Collection<Source> get() = sourceMap.values
    val layers: List<Layer> get() = layerList

    fun addSource(source: Source) {
        sourceMap[source.id] = source
    }

    fun getSource(id: String): Source? = sourceMap[id]

    fun getLayer(id: String): Layer? = layerList.firstOrNull { it.id == id }

    fun addLayerBelow(layer: Layer, below: String) {
        val index = layerList.indexOfFirst { it.id == below }
        if (index < 0) layerList.add(layer) else layerList.add(index, layer)
    }
}
