/*
 * Lets Gson rebuild a JSON array as ArrayList of Categories.
 */
package pl.renbelio.torun.torunmiasto.utils

import com.google.gson.reflect.TypeToken

import pl.renbelio.torun.torunmiasto.models.Categories

class CategoryArrayTypeToken : TypeToken<ArrayList<Categories>>()
