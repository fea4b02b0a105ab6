// Stand-in for Google Play services location's FusedLocationProviderClient: hands each request on to the platform
// LocationManager (GPS for high accuracy, else network) and every fix to the callback as a LocationResult; a callback
// registered again replaces its earlier request; removeLocationUpdates ends a callback's request.
package com.google.android.gms.location

import android.content.Context
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import java.util.WeakHashMap

class FusedLocationProviderClient internal constructor(context: Context) {
    private val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper?) {
        listeners.remove(callback)?.let { manager.removeUpdates(it) }
        val listener = LocationListener { callback.onLocationResult(LocationResult(listOf(it))) }
        listeners[callback] = listener
        manager.requestLocationUpdates(request.provider(), 0L, 0f, listener, looper ?: Looper.getMainLooper())
    }

    fun removeLocationUpdates(callback: LocationCallback) {
        listeners.remove(callback)?.let { manager.removeUpdates(it) }
    }

    companion object {
        private val listeners = WeakHashMap<LocationCallback, LocationListener>()
    }
}
