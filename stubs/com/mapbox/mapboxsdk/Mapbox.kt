// Stand-in for the Mapbox maps SDK's Mapbox entry point: keeps the application context and the access token.
package com.mapbox.mapboxsdk

import android.content.Context

object Mapbox {
    private var context: Context? = null
    var accessToken: String? = null
        private set

    fun getInstance(context: Context, accessToken: String?): Mapbox {
        this.context = context.applicationContext
        this.accessToken = accessToken
        return this
    }

    fun getApplicationContext(): Context = context!!
}
