/*
 * Runs once the map style has loaded. It hands the map and the loaded style to the fragment's
 * enableLocationComponent, reaching the fragment through the owning map callback.
 */
package pl.renbelio.torun.torunmiasto.fragments.routsModul

import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.Style

internal class StyleLoadedListener(private val owner : RoutsDesignFragment.ViewCreatedMapCallback,
                                   private val mapboxMap : MapboxMap) : Style.OnStyleLoaded
{

    override fun onStyleLoaded(style: Style) {
        owner.fragment.enableLocationComponent(mapboxMap, style)
    }

}
