/*
 * Lets Gson rebuild a JSON array as ArrayList of AudioGuide.
 */
package pl.renbelio.torun.torunmiasto.utils

import com.google.gson.reflect.TypeToken

import pl.renbelio.torun.torunmiasto.models.AudioGuide

class AudioGuideArrayTypeToken : TypeToken<ArrayList<AudioGuide>>()
