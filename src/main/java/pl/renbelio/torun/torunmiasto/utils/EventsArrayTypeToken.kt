/*
 * Lets Gson rebuild a JSON array as ArrayList of Event.
 */
package pl.renbelio.torun.torunmiasto.utils

import com.google.gson.reflect.TypeToken

import pl.renbelio.torun.torunmiasto.models.Event

class EventsArrayTypeToken : TypeToken<ArrayList<Event>>()
