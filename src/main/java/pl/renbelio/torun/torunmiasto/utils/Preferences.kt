/*
 * Wraps the app's default SharedPreferences with typed getters and setters for primitives and
 * trimmed strings. It also has pairs of methods that store lists of model objects as Gson JSON
 * text. Each list pair writes Gson().toJson of the list under one key and reads it back through
 * the matching TypeToken subclass from this package. A read returns a new empty list when the key
 * is absent or holds empty text. Most list pairs keep a fixed key inside the methods, while the
 * events, objects, categories and MPO pairs take the key from the caller. Every write uses apply,
 * so the change is visible in memory at once and reaches disk asynchronously.
 */
package pl.renbelio.torun.torunmiasto.utils

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

import com.google.gson.Gson

import pl.renbelio.torun.torunmiasto.models.AudioGuide
import pl.renbelio.torun.torunmiasto.models.Card
import pl.renbelio.torun.torunmiasto.models.CardPartnersList
import pl.renbelio.torun.torunmiasto.models.Categories
import pl.renbelio.torun.torunmiasto.models.CityCard
import pl.renbelio.torun.torunmiasto.models.Event
import pl.renbelio.torun.torunmiasto.models.Game
import pl.renbelio.torun.torunmiasto.models.MPO
import pl.renbelio.torun.torunmiasto.models.Menu
import pl.renbelio.torun.torunmiasto.models.News
import pl.renbelio.torun.torunmiasto.models.Object
import pl.renbelio.torun.torunmiasto.models.Parking
import pl.renbelio.torun.torunmiasto.models.Route
import pl.renbelio.torun.torunmiasto.models.SmsBody
import pl.renbelio.torun.torunmiasto.models.Strefy
import pl.renbelio.torun.torunmiasto.models.TorunPosts
import pl.renbelio.torun.torunmiasto.models.Weather

class Preferences(context: Context) {

    /**
     * Backing store for every method here; instances made from any Context of the app read and
     * write the same default preferences file.
     */
    private val preferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

    fun getString(name: String): String {
        // A missing key yields the empty default, and trimming means stored leading or trailing
        // spaces never come back; a key written with putInt or another non-string setter makes
        // SharedPreferences throw ClassCastException.
        return preferences.getString(name, "")!!.trim()
    }

    fun <T> getString(name: String, def: T): String {
        // The default goes through toString first, so getString("k", 5) returns "5" and
        // getString("k", " a ") returns "a" when the key is missing.
        return preferences.getString(name, toString(def))!!.trim()
    }

    fun getBoolean(name: String): Boolean {
        return preferences.getBoolean(name, false)
    }

    fun getBoolean(name: String, def: Boolean): Boolean {
        return preferences.getBoolean(name, def)
    }

    /**
     * Defaults to 0 for a missing key, so a stored 0 and an absent key look the same; use has to
     * tell them apart.
     */
    fun getInt(name: String): Int {
        return preferences.getInt(name, 0)
    }

    fun getInt(name: String, def: Int): Int {
        return preferences.getInt(name, def)
    }

    fun getLong(name: String): Long {
        return preferences.getLong(name, 0)
    }

    fun getLong(name: String, def: Long): Long {
        return preferences.getLong(name, def)
    }

    fun <T> putString(name: String, value: T) {
        // Stores any value as text, so putString("n", 42) saves "42", which must be read with
        // getString because getInt on that key would throw.
        preferences.edit().putString(name, toString(value)).apply()
    }

    fun putBoolean(name: String, value: Boolean) {
        preferences.edit().putBoolean(name, value).apply()
    }

    /**
     * Stored with its native type, so it must be read back with getInt; putLong and getLong pair
     * the same way.
     */
    fun putInt(name: String, value: Int) {
        preferences.edit().putInt(name, value).apply()
    }

    fun putLong(name: String, value: Long) {
        preferences.edit().putLong(name, value).apply()
    }

    fun has(name: String): Boolean {
        // True for any stored key whatever its type, including a key holding empty text that the
        // list getters report as an empty list.
        return preferences.contains(name)
    }

    fun remove(name: String) {
        // A missing key is a no-op, so no editor is opened for it.
        if (has(name))
            preferences.edit().remove(name).apply()
    }

    fun clear() {
        // Wipes every key in the default preferences, including all the list keys below and any
        // keys written by other code into the same file.
        preferences.edit().clear().apply()
    }

    private fun <T> toString(value: T): String {
        // Strings are trimmed and other values use their own toString; a null value becomes the
        // text "null" through Kotlin's nullable toString.
        return if (value is String) {
            value.trim()
        } else value.toString()
    }

    fun putEventsArray(name: String, array: ArrayList<Event>) {
        // Replaces the whole list stored under the caller's key; getEventsArray must be given the
        // same key to find it.
        preferences.edit().putString(name, Gson().toJson(array)).apply()
    }

    fun getEventsArray(name: String): ArrayList<Event> {
        val string = preferences.getString(name, "")
        // No key or empty text gives a fresh empty list; text that is not valid JSON for this type
        // makes Gson throw, and nothing here catches it.
        return if (string!!.isEmpty()) ArrayList() else {
            // The TypeToken subclass keeps the element type at runtime, so Gson builds Event
            // objects instead of generic maps.
            val type = EventsArrayTypeToken().type
            Gson().fromJson(string, type)
        }
    }

    fun putObjectsArray(name: String, array: ArrayList<Object>) {
        preferences.edit().putString(name, Gson().toJson(array)).apply()
    }

    /**
     * Same read path as getEventsArray, with elements rebuilt as Object through
     * ObjectsArrayTypeToken.
     */
    fun getObjectsArray(name: String): ArrayList<Object> {
        val string = preferences.getString(name, "")
        return if (string!!.isEmpty()) ArrayList() else {
            val type = ObjectsArrayTypeToken().type
            Gson().fromJson(string, type)
        }
    }

    fun putCategoryArray(name: String, array: ArrayList<Categories>) {
        preferences.edit().putString(name, Gson().toJson(array)).apply()
    }

    /**
     * Same read path as getEventsArray, with elements rebuilt as Categories.
     */
    fun getCategoryArray(name: String): ArrayList<Categories> {
        val string = preferences.getString(name, "")
        return if (string!!.isEmpty()) ArrayList() else {
            val type = CategoryArrayTypeToken().type
            Gson().fromJson(string, type)
        }
    }

    fun putMPOArray(name: String, array: ArrayList<MPO>) {
        preferences.edit().putString(name, Gson().toJson(array)).apply()
    }

    /**
     * Same read path as getEventsArray, with elements rebuilt as MPO.
     */
    fun getMPOArray(name: String): ArrayList<MPO> {
        val string = preferences.getString(name, "")
        return if (string!!.isEmpty()) ArrayList() else {
            val type = MPOArrayTypeToken().type
            Gson().fromJson(string, type)
        }
    }

    fun putWeatherArray(array: ArrayList<Weather>) {
        // Uses a fixed key, so each call overwrites the one stored weather list; getWeatherArray
        // reads that same key.
        preferences.edit().putString("wbKsaWqxopGXmgIQaOKnnYHHi", Gson().toJson(array)).apply()
    }

    fun getWeatherArray(): ArrayList<Weather> {
        val string = preferences.getString("wbKsaWqxopGXmgIQaOKnnYHHi", "")
        return if (string!!.isEmpty()) ArrayList() else {
            val type = WeatherArrayTypeToken().type
            Gson().fromJson(string, type)
        }
    }

    fun putNews(array: ArrayList<News>) {
        preferences.edit().putString("mDbylGrfB40cvohH31SSm4f0E", Gson().toJson(array)).apply()
    }

    /**
     * Reads the key written by putNews; the token type is ArrayList of News.
     */
    fun getNews(): ArrayList<News> {
        val string = preferences.getString("mDbylGrfB40cvohH31SSm4f0E", "")
        return if (string!!.isEmpty()) ArrayList() else {
            val type = NewsTypeToken().type
            Gson().fromJson(string, type)
        }
    }

    fun putParkingArray(array: ArrayList<Parking>) {
        preferences.edit().putString("Hypb1tP3hz8RphUTWMKqwFxMj", Gson().toJson(array)).apply()
    }

    /**
     * Reads the key written by putParkingArray and returns an empty list until that method has run
     * once.
     */
    fun getParkingArray(): ArrayList<Parking> {
        val string = preferences.getString("Hypb1tP3hz8RphUTWMKqwFxMj", "")
        return if (string!!.isEmpty()) ArrayList() else {
            val type = ParkingArrayTypeToken().type
            Gson().fromJson(string, type)
        }
    }

    fun putStrefyArray(array: ArrayList<Strefy>) {
        preferences.edit().putString("6sJ1LXFy15cmdsAltRMCjlTcn", Gson().toJson(array)).apply()
    }

    /**
     * Reads the key written by putStrefyArray with StrefyArrayTypeToken.
     */
    fun getStrefyArray(): ArrayList<Strefy> {
        val string = preferences.getString("6sJ1LXFy15cmdsAltRMCjlTcn", "")
        return if (string!!.isEmpty()) ArrayList() else {
            val type = StrefyArrayTypeToken().type
            Gson().fromJson(string, type)
        }
    }

    fun putCityCardArray(array: ArrayList<CityCard>) {
        preferences.edit().putString("Sdxo3HkXAJuioWJf1atc91qbl", Gson().toJson(array)).apply()
    }

    /**
     * Reads the key written by putCityCardArray and rebuilds CityCard elements.
     */
    fun getCityCardArray(): ArrayList<CityCard> {
        val string = preferences.getString("Sdxo3HkXAJuioWJf1atc91qbl", "")
        return if (string!!.isEmpty()) ArrayList() else {
            val type = CityCardArrayTypeToken().type
            Gson().fromJson(string, type)
        }
    }

    fun putCityCardTypeArray(array: ArrayList<Card>) {
        preferences.edit().putString("LL9HKXn3brw6Dexh58KlyPckj", Gson().toJson(array)).apply()
    }

    /**
     * Despite the CityCard name, this pair stores and returns a list of Card, keyed apart from the
     * CityCard list.
     */
    fun getCityCardTypeArray(): ArrayList<Card> {
        val string = preferences.getString("LL9HKXn3brw6Dexh58KlyPckj", "")
        return if (string!!.isEmpty()) ArrayList() else {
            val type = CityCardTypeArrayTypeToken().type
            Gson().fromJson(string, type)
        }
    }

    fun putAudioGuideArray(array: ArrayList<AudioGuide>) {
        preferences.edit().putString("2WZtI4R4xgEEPjaj7bMCGTd0M", Gson().toJson(array)).apply()
    }

    /**
     * Reads the key written by putAudioGuideArray with AudioGuideArrayTypeToken.
     */
    fun getAudioGuideArray(): ArrayList<AudioGuide> {
        val string = preferences.getString("2WZtI4R4xgEEPjaj7bMCGTd0M", "")
        return if (string!!.isEmpty()) ArrayList() else {
            val type = AudioGuideArrayTypeToken().type
            Gson().fromJson(string, type)
        }
    }

    fun putCityGameArray(array: ArrayList<Game>) {
        preferences.edit().putString("GTYSCg8CY832Sq3KTWdAeYqRY", Gson().toJson(array)).apply()
    }

    /**
     * Reads the key written by putCityGameArray and rebuilds Game elements.
     */
    fun getCityGameArray(): ArrayList<Game> {
        val string = preferences.getString("GTYSCg8CY832Sq3KTWdAeYqRY", "")
        return if (string!!.isEmpty()) ArrayList() else {
            val type = CityGameArrayTypeToken().type
            Gson().fromJson(string, type)
        }
    }

    fun putSMSArray(array: ArrayList<SmsBody>) {
        preferences.edit().putString("680nHgpfGOhRb6zdva89ZpYNH", Gson().toJson(array)).apply()
    }

    /**
     * Reads the SmsBody list kept under its own fixed key, which is separate from the deleted-SMS
     * list below.
     */
    fun getSMSArray(): ArrayList<SmsBody> {
        val string = preferences.getString("680nHgpfGOhRb6zdva89ZpYNH", "")
        return if (string!!.isEmpty()) ArrayList() else {
            val type = SMSArrayTypeToken().type
            Gson().fromJson(string, type)
        }
    }

    fun putRouteArray(array: ArrayList<Route>) {
        preferences.edit().putString("eS83Gf0MWrJF0a6be5qOtMEqo", Gson().toJson(array)).apply()
    }

    /**
     * Reads the key written by putRouteArray with RouteArrayTypeToken.
     */
    fun getRouteArray(): ArrayList<Route> {
        val string = preferences.getString("eS83Gf0MWrJF0a6be5qOtMEqo", "")
        return if (string!!.isEmpty()) ArrayList() else {
            val type = RouteArrayTypeToken().type
            Gson().fromJson(string, type)
        }
    }

    fun putPostsArray(array: ArrayList<TorunPosts>) {
        preferences.edit().putString("8blr67ECzZN4rn3gH14BKqoEc", Gson().toJson(array)).apply()
    }

    /**
     * Reads the key written by putPostsArray and rebuilds TorunPosts elements.
     */
    fun getPostsArray(): ArrayList<TorunPosts> {
        val string = preferences.getString("8blr67ECzZN4rn3gH14BKqoEc", "")
        return if (string!!.isEmpty()) ArrayList() else {
            val type = PostsArrayTypeToken().type
            Gson().fromJson(string, type)
        }
    }

    fun putNavigationArray(array: ArrayList<Menu>) {
        preferences.edit().putString("Fu9yzNYpAAaLXQr2OdaTgHlmI", Gson().toJson(array)).apply()
    }

    /**
     * Reads the Menu list written by putNavigationArray.
     */
    fun getNavigationArray(): ArrayList<Menu> {
        val string = preferences.getString("Fu9yzNYpAAaLXQr2OdaTgHlmI", "")
        return if (string!!.isEmpty()) ArrayList() else {
            val type = NavigationArrayTypeToken().type
            Gson().fromJson(string, type)
        }
    }

    fun putDeletedSMSArray(array: ArrayList<Int>) {
        // Stores plain integers, so a list of 3 and 7 is saved as the JSON text [3,7].
        preferences.edit().putString("AX8K9gz8xOfKPDSJVdtyyPCZ2", Gson().toJson(array)).apply()
    }

    fun getDeletedSMSArray(): ArrayList<Int> {
        val string = preferences.getString("AX8K9gz8xOfKPDSJVdtyyPCZ2", "")
        return if (string!!.isEmpty()) ArrayList() else {
            val type = DeletedSMSArrayTypeToken().type
            // The token makes Gson return Int elements, so [3,7] reads back as 3 and 7 rather than
            // as the doubles Gson would give without an element type.
            Gson().fromJson(string, type)
        }
    }

    fun putCityCardsPartnersArray(array: ArrayList<CardPartnersList>) {
        preferences.edit().putString("BbyawutHRQe9yEhgQiomsN3PZ", Gson().toJson(array)).apply()
    }

    /**
     * Reads the CardPartnersList list written by putCityCardsPartnersArray under its own fixed
     * key.
     */
    fun getCityCardsPartnersArray(): ArrayList<CardPartnersList> {
        val string = preferences.getString("BbyawutHRQe9yEhgQiomsN3PZ", "")
        return if (string!!.isEmpty()) ArrayList() else {
            val type = CityCardsPartnersArrayTypeToken().type
            Gson().fromJson(string, type)
        }
    }
}
