/*
 * Lets Gson rebuild a JSON array as ArrayList of CityCard.
 */
package pl.renbelio.torun.torunmiasto.utils

import com.google.gson.reflect.TypeToken

import pl.renbelio.torun.torunmiasto.models.CityCard

class CityCardArrayTypeToken : TypeToken<ArrayList<CityCard>>()
