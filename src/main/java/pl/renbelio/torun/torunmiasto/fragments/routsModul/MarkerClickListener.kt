/*
 * Returns false for every marker click, so the map's default marker handling still runs.
 */
package pl.renbelio.torun.torunmiasto.fragments.routsModul

import com.mapbox.mapboxsdk.annotations.Marker
import com.mapbox.mapboxsdk.maps.MapboxMap

internal object MarkerClickListener : MapboxMap.OnMarkerClickListener {

    override fun onMarkerClick(marker: Marker): Boolean {
        return false
    }
}
