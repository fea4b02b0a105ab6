// Stand-in for the Mapbox maps SDK's IconFactory and Icon: a marker icon is the drawable resource it came from.
package com.mapbox.mapboxsdk.annotations

import android.content.Context
import androidx.annotation.DrawableRes

class Icon(@DrawableRes val resourceId: Int)

class IconFactory private constructor() {
    fun fromResource(@DrawableRes resourceId: Int) = Icon(resourceId)

    companion object {
        private val instance = IconFactory()

        @JvmStatic
        fun getInstance(context: Context) = instance
    }
}
