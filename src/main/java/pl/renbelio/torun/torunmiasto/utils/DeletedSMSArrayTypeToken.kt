/*
 * Lets Gson rebuild a JSON array as ArrayList of Int.
 */
package pl.renbelio.torun.torunmiasto.utils

import com.google.gson.reflect.TypeToken

class DeletedSMSArrayTypeToken : TypeToken<ArrayList<Int>>()
