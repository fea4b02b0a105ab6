/*
 * Lets Gson rebuild a JSON array as ArrayList of Parking.
 */
package pl.renbelio.torun.torunmiasto.utils

import com.google.gson.reflect.TypeToken

import pl.renbelio.torun.torunmiasto.models.Parking

class ParkingArrayTypeToken : TypeToken<ArrayList<Parking>>()
