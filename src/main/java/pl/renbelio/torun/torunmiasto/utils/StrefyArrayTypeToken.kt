/*
 * Lets Gson rebuild a JSON array as ArrayList of Strefy.
 */
package pl.renbelio.torun.torunmiasto.utils

import com.google.gson.reflect.TypeToken

import pl.renbelio.torun.torunmiasto.models.Strefy

class StrefyArrayTypeToken : TypeToken<ArrayList<Strefy>>()
