// Stand-in for Google Play services location's LocationServices and SettingsClient (Play services is not on this
// host): the clients work on the platform's LocationManager; checkLocationSettings tells whether the provider of every
// request is enabled.
package com.google.android.gms.location

import android.app.Activity
import android.content.Context
import android.location.LocationManager

object LocationServices {
    @JvmStatic
    fun getFusedLocationProviderClient(activity: Activity) = FusedLocationProviderClient(activity)

    @JvmStatic
    fun getSettingsClient(activity: Activity) = SettingsClient(activity)
}

class SettingsClient internal constructor(private val context: Context) {
    fun checkLocationSettings(request: LocationSettingsRequest): Boolean {
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return request.locationRequests.all { manager.isProviderEnabled(it.provider()) }
    }
}
