/*
 * Reports a connection only when an active network exists and says it is connected; with no active
 * network, the null gives false.
 */
package pl.renbelio.torun.torunmiasto.utils

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager

class AvailableNetwork {

    fun verifyAvailableNetwork(activity: Activity): Boolean {
        val connectivityManager = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return connectivityManager.activeNetworkInfo?.isConnected == true
    }
}
