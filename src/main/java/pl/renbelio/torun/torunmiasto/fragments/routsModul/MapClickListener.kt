/*
 * Turns a tap on the map into the point-selection dialog. It passes no marker, an empty name, true
 * for the flag, and the tapped longitude then latitude.
 */
package pl.renbelio.torun.torunmiasto.fragments.routsModul

import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapboxMap

internal class MapClickListener(private val owner : RoutsDesignFragment.ViewCreatedMapCallback,
                                private val mapboxMap: MapboxMap) : MapboxMap.OnMapClickListener
{
    override fun onMapClick(point: LatLng): Boolean
    {
        owner.let {
            it.fragment.buildSelectPointDialog(null, "", true, mapboxMap,point.longitude,point.latitude).show()
        }
        // Returning false leaves the click unconsumed.
        return false
    }
}
