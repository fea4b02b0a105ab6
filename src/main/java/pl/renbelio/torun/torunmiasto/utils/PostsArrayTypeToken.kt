/*
 * Lets Gson rebuild a JSON array as ArrayList of TorunPosts.
 */
package pl.renbelio.torun.torunmiasto.utils

import com.google.gson.reflect.TypeToken

import pl.renbelio.torun.torunmiasto.models.TorunPosts

class PostsArrayTypeToken : TypeToken<ArrayList<TorunPosts>>()
