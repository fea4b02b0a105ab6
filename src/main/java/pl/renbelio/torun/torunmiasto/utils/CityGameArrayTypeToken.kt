/*
 * Lets Gson rebuild a JSON array as ArrayList of Game.
 */
package pl.renbelio.torun.torunmiasto.utils

import com.google.gson.reflect.TypeToken

import pl.renbelio.torun.torunmiasto.models.Game

class CityGameArrayTypeToken : TypeToken<ArrayList<Game>>()
