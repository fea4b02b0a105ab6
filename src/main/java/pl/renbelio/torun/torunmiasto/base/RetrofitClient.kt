/*
 * Declares the HTTP endpoints the app calls and builds a Retrofit implementation of them for a
 * given base URL. create resolves that URL through serverUrl, registers the scalars converter
 * ahead of a lenient Gson converter, and posts callbacks to the main thread. String responses
 * therefore arrive as raw text for the caller to parse, while list and model types are decoded
 * from JSON. Every method returns a Call, so each caller decides between a blocking execute and an
 * enqueue whose callback runs on the UI thread.
 */
package pl.renbelio.torun.torunmiasto.base

import android.os.Handler
import android.os.Looper

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject

import pl.renbelio.torun.torunmiasto.models.AudioGuide
import pl.renbelio.torun.torunmiasto.models.CardPartners
import pl.renbelio.torun.torunmiasto.models.CurrentWeather
import pl.renbelio.torun.torunmiasto.models.Event
import pl.renbelio.torun.torunmiasto.models.Game
import pl.renbelio.torun.torunmiasto.models.MPO
import pl.renbelio.torun.torunmiasto.models.Menu
import pl.renbelio.torun.torunmiasto.models.News
import pl.renbelio.torun.torunmiasto.models.Object
import pl.renbelio.torun.torunmiasto.models.Parking
import pl.renbelio.torun.torunmiasto.models.Sms
import pl.renbelio.torun.torunmiasto.models.Street
import pl.renbelio.torun.torunmiasto.models.Strefy
import pl.renbelio.torun.torunmiasto.models.TorunPosts
import pl.renbelio.torun.torunmiasto.serverUrl

import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Query

interface RetrofitClient {

    @GET("WeatherServices")
    @Headers("Accept: */*")
    fun getWeather(): Call<String>

    @GET("CommentaryServices")
    @Headers("Accept: */*", "Content-Type: application/json")
    fun getWeatherInfo(): Call<String>

    @GET("pogodazestacji.txt")
    @Headers("Body: x-www-form-urlencoded")
    fun getCurrentWeather(): Call<CurrentWeather>

    @GET("substzestacji.txt")
    @Headers("Body: x-www-form-urlencoded")
    fun getSmogInfo(): Call<String>

    @Headers("Content-Type: application/x-www-form-urlencoded")
    @POST("audioguides")
    fun getAudioguides() : Call<ArrayList<AudioGuide>>

    @Headers("Content-Type: application/x-www-form-urlencoded")
    @POST("news")
    fun getDataNews() : Call<ArrayList<News>>

    @Headers("Content-Type: application/x-www-form-urlencoded")
    @POST("events")
    fun getEvents() : Call<ArrayList<Event>>

    @Headers("Content-Type: application/x-www-form-urlencoded")
    @POST("objects")
    fun getObjects() : Call<ArrayList<Object>>

    @Headers("Content-Type: application/x-www-form-urlencoded")
    @POST("strefy")
    fun getStrefy() : Call<ArrayList<Strefy>>

    @Headers("Content-Type: application/x-www-form-urlencoded")
    @POST("parking")
    fun getParking() : Call<ArrayList<Parking>>

    @Headers("Content-Type: application/x-www-form-urlencoded")
    @POST("get-streets")
    fun getStreets() : Call<ArrayList<Street>>

    @Headers("Content-Type: application/x-www-form-urlencoded")
    @POST("posts")
    fun getTorun() : Call<ArrayList<TorunPosts>>

    @Headers("Content-Type: application/x-www-form-urlencoded")
    @POST("games")
    fun getGame() : Call<ArrayList<Game>>

    @Headers("Body: x-www-form-urlencoded")
    @POST("insert-client")
    fun addUUID(@Body body: JsonObject) : Call<String>

    @Headers("Body: x-www-form-urlencoded")
    @POST("delet-client")
    fun deleteUUID(@Body body: JsonObject) : Call<String>

    @Headers("Content-Type: application/x-www-form-urlencoded")
    @POST("get_categories")
    fun getCategories(@Body type: String) : Call<String>

    @Headers("Content-Type: application/x-www-form-urlencoded")
    @POST("webviews")
    fun getWebViews() : Call<ArrayList<Menu>>

    @GET("x_export_kdr.php")
    fun getPartner(@Query("type") card: String, @Query("sec") time: String) : Call<CardPartners>

    @GET("x_export_sms.php")
    fun getSms(@Query("type") type: String, @Query("sec") sec: String) : Call<Sms>

    @GET("ulice/?")
    fun getMiastoMPO(@Query("miasto_pk") miasto: String) : Call<ArrayList<MPO>>

    @GET("nr_domu/?")
    fun getUlicaMPO(@Query("miasto_pk") miasto: String, @Query("ulica_pk") ulica: String) : Call<ArrayList<MPO>>

    companion object {
        // Each call builds a fresh Retrofit instance and proxy, so callers that reuse a client
        // should keep the returned object.
        fun create(url: String): RetrofitClient{
            val gson = GsonBuilder()
                .setLenient()
                .create()
            val retrofit = Retrofit.Builder()
                .baseUrl(serverUrl(url))
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
                .build()
            return retrofit.create(RetrofitClient::class.java)
        }
    }
}
