// Stand-in for Google Play services location's request and result types.
package com.google.android.gms.location

import android.location.Location
import android.location.LocationManager

class LocationRequest {
    var priority = PRIORITY_HIGH_ACCURACY
    /**
     * This stub's client ignores both intervals and takes every fix; Play services paces updates
     * by them.
     */
    var interval = 0L
    var fastestInterval = 0L

    internal fun provider() = if (priority == PRIORITY_HIGH_ACCURACY) LocationManager.GPS_PROVIDER else LocationManager.NETWORK_PROVIDER

    companion object {
        const val PRIORITY_HIGH_ACCURACY = 100
    }
}

class LocationSettingsRequest private constructor(val locationRequests: List<LocationRequest>) {
    class Builder {
        private val requests = ArrayList<LocationRequest>()
        fun addLocationRequest(request: LocationRequest) = apply { requests.add(request) }
        fun build() = LocationSettingsRequest(requests.toList())
    }
}

abstract class LocationCallback {
    open fun onLocationResult(locationResult: LocationResult) {}
}

class LocationResult(val locations: List<Location>) {
    val lastLocation: Location get() = locations.last()
}
