package pl.renbelio.torun.torunmiasto.fragments.routsModul

import android.view.View
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback
import pl.renbelio.torun.torunmiasto.MAPBOX_CENTER_MAP
import pl.renbelio.torun.torunmiasto.R

/**
 * Map-ready callback for RoutsDesignFragment. It sets the camera, style and listeners, then builds
 * the fragment's UI. The UI is built here because initBottomBar and initAdapter need the ready
 * MapboxMap.
 */
internal class RoutsDesignFragmentOnViewCreated1 : OnMapReadyCallback {
    internal val fragment: RoutsDesignFragment
    internal val view: View

    constructor(fragment: RoutsDesignFragment, view: View) {
        this.fragment = fragment
        this.view = view
    }

    override fun onMapReady(mapboxMap: MapboxMap) {
        // The camera is set before the style loads, so the first render is already centred on
        // MAPBOX_CENTER_MAP at zoom 13.
        mapboxMap.cameraPosition = CameraPosition.Builder()
            .target(MAPBOX_CENTER_MAP)
            .zoom(13.0)
            .build()
        mapboxMap.setStyle("mapbox://styles/mapbox/light-v10", RoutsDesignFragmentOnViewCreated11(this, mapboxMap))

        mapboxMap.setOnMarkerClickListener (RoutsDesignFragmentOnViewCreated12)

        mapboxMap.setOnInfoWindowClickListener(
            RoutsDesignFragmentOnViewCreated13(
                this,
                mapboxMap
            )
        )
        mapboxMap.addOnMapClickListener(RoutsDesignFragmentOnViewCreated14(this, mapboxMap))

        // Initialize ui elements
        fragment.initBottomBar(view, mapboxMap)
        fragment.initTopBar(view)
        fragment.initSlideUpView(view)
        fragment.recyclerView = view.findViewById(R.id.verticalRoutsDesignRV)
        fragment.initAdapter(fragment.getCategory("eoVxH4fdVqnp369ONDQnZdpur"), mapboxMap)
    }
}
