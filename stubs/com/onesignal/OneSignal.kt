// Stand-in for the OneSignal push SDK (3.x API), whose user id comes only from its push server: the subscription
// state's userId is this device's id, made once and kept in the app's SharedPreferences.
package com.onesignal

import android.app.ActivityThread
import android.content.Context
import java.util.UUID

object OneSignal {
    @JvmStatic
    fun getPermissionSubscriptionState(): OSPermissionSubscriptionState {
        val preferences = ActivityThread.currentApplication().getSharedPreferences("OneSignal", Context.MODE_PRIVATE)
        val userId = preferences.getString("userId", null)
            ?: UUID.randomUUID().toString().also { preferences.edit().putString("userId", it).apply() }
        return OSPermissionSubscriptionState(OSSubscriptionState(userId))
    }
}

class OSPermissionSubscriptionState(val subscriptionStatus: OSSubscriptionState)

class OSSubscriptionState(val userId: String)
