/*
 * Lets Gson rebuild a JSON array as ArrayList of Card.
 */
package pl.renbelio.torun.torunmiasto.utils

import com.google.gson.reflect.TypeToken

import pl.renbelio.torun.torunmiasto.models.Card

class CityCardTypeArrayTypeToken : TypeToken<ArrayList<Card>>()
