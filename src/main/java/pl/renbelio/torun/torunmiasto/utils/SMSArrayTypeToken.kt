/*
 * Lets Gson rebuild a JSON array as ArrayList of SmsBody.
 */
package pl.renbelio.torun.torunmiasto.utils

import com.google.gson.reflect.TypeToken

import pl.renbelio.torun.torunmiasto.models.SmsBody

class SMSArrayTypeToken : TypeToken<ArrayList<SmsBody>>()
