// Stand-in for Mapbox core's PermissionsManager: answers from the platform's location permissions.
package com.mapbox.android.core.permissions

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager

class PermissionsManager {
    companion object {
        @JvmStatic
        fun areLocationPermissionsGranted(context: Context) =
            listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                .any { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
    }
}
