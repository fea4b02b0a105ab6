/*
 * Lets Gson rebuild a JSON array as ArrayList of Route.
 */
package pl.renbelio.torun.torunmiasto.utils

import com.google.gson.reflect.TypeToken

import pl.renbelio.torun.torunmiasto.models.Route

class RouteArrayTypeToken : TypeToken<ArrayList<Route>>()
