/*
 * Lets Gson rebuild a JSON array as ArrayList of News.
 */
package pl.renbelio.torun.torunmiasto.utils

import com.google.gson.reflect.TypeToken

import pl.renbelio.torun.torunmiasto.models.News

class NewsTypeToken : TypeToken<ArrayList<News>>()
