/*
 * Lets Gson rebuild a JSON array as ArrayList of Weather.
 */
package pl.renbelio.torun.torunmiasto.utils

import com.google.gson.reflect.TypeToken

import pl.renbelio.torun.torunmiasto.models.Weather

class WeatherArrayTypeToken : TypeToken<ArrayList<Weather>>()
