// Stand-in for the Mapbox navigation UI's NavigationMapRoute: keeps the routes it is given on its MapboxMap
// (MapboxMap.getRoutes()), each addRoute/addRoutes replacing the ones before; nothing is drawn.
package com.mapbox.services.android.navigation.ui.v5.route

import androidx.annotation.StyleRes
import com.mapbox.api.directions.v5.models.DirectionsRoute
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap

class NavigationMapRoute(navigation: Any?, mapView: MapView, private val mapboxMap: MapboxMap, @StyleRes styleRes: Int) {
    private val routes = ArrayList<DirectionsRoute>()

    fun addRoute(route: DirectionsRoute?) {
        addRoutes(listOfNotNull(route))
    }

    fun addRoutes(directionsRoutes: List<DirectionsRoute>) {
        removeRoute()
        routes.addAll(directionsRoutes)
        mapboxMap.routes.addAll(routes)
    }

    fun removeRoute() {
        mapboxMap.routes.removeAll(routes)
        routes.clear()
    }
}
