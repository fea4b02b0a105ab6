/*
 * Lets Gson rebuild a JSON array as ArrayList of MPO.
 */
package pl.renbelio.torun.torunmiasto.utils

import com.google.gson.reflect.TypeToken

import pl.renbelio.torun.torunmiasto.models.MPO

class MPOArrayTypeToken : TypeToken<ArrayList<MPO>>()
