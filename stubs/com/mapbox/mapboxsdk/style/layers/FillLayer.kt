// Stand-in for the Mapbox maps SDK's style layers: a fill layer keeps its id, source id and properties.
package com.mapbox.mapboxsdk.style.layers

import androidx.annotation.ColorInt

abstract class Layer(val id: String) {
    val properties = ArrayList<PropertyValue<*>>()
}

class FillLayer(id: String, val sourceId: String) : Layer(id) {
    fun withProperties(vararg values: PropertyValue<*>) = apply { properties.addAll(values) }
}

class PropertyValue<T>(val name: String, val value: T)

object PropertyFactory {
    @JvmStatic
    fun fillColor(@ColorInt value: Int) = PropertyValue("fill-color", value)
}
