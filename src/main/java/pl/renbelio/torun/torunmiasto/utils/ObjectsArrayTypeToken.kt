/*
 * Lets Gson rebuild a JSON array as ArrayList of Object.
 */
package pl.renbelio.torun.torunmiasto.utils

import com.google.gson.reflect.TypeToken

import pl.renbelio.torun.torunmiasto.models.Object

class ObjectsArrayTypeToken : TypeToken<ArrayList<Object>>()
