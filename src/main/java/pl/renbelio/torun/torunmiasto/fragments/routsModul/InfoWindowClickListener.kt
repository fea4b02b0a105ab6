/*
 * Opens the point-selection dialog when a marker's info window is tapped. It passes the marker,
 * its title and zero coordinates to the fragment's dialog builder.
 */
package pl.renbelio.torun.torunmiasto.fragments.routsModul

import com.mapbox.mapboxsdk.annotations.Marker
import com.mapbox.mapboxsdk.maps.MapboxMap

internal class InfoWindowClickListener(private val owner : RoutsDesignFragment.ViewCreatedMapCallback,
                                       private val mapboxMap : MapboxMap) : MapboxMap.OnInfoWindowClickListener {


    override fun onInfoWindowClick(marker: Marker): Boolean {
        owner.let {
            // A snippet starting with "#" sends true as the third argument, and any other snippet
            // sends false.
            when (marker.snippet.startsWith("#")) {
                true -> it.fragment.buildSelectPointDialog(marker, marker.title, true, mapboxMap,0.0,0.0).show()
                else -> it.fragment.buildSelectPointDialog(marker, marker.title, false, mapboxMap,0.0,0.0).show()
            }
            // Returning true marks the info-window click as consumed.
            return true
        }
    }

}
