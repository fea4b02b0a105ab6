/*
 * Lets Gson rebuild a JSON array as ArrayList of Menu.
 */
package pl.renbelio.torun.torunmiasto.utils

import com.google.gson.reflect.TypeToken

import pl.renbelio.torun.torunmiasto.models.Menu

class NavigationArrayTypeToken : TypeToken<ArrayList<Menu>>()
