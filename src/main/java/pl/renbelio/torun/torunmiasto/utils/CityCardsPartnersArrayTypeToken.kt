/*
 * Lets Gson rebuild a JSON array as ArrayList of CardPartnersList.
 */
package pl.renbelio.torun.torunmiasto.utils

import com.google.gson.reflect.TypeToken

import pl.renbelio.torun.torunmiasto.models.CardPartnersList

class CityCardsPartnersArrayTypeToken : TypeToken<ArrayList<CardPartnersList>>()
