/*
 * Refreshes stored data before the main screen opens. With a network it sends four requests, saves
 * each non-null response body into preferences, and leaves only once all four have answered or
 * failed; without a network it leaves at once. Leaving starts MainActivity unless the intent
 * carries upDate set to true, and it always finishes this activity.
 */
package pl.renbelio.torun.torunmiasto

import android.content.Intent
import android.os.Bundle
import android.util.Log
import pl.renbelio.torun.torunmiasto.base.BaseActivity
import pl.renbelio.torun.torunmiasto.base.RetrofitClient
import pl.renbelio.torun.torunmiasto.utils.AvailableNetwork
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class UploadDateActivity : BaseActivity() {

    private val client by lazy { RetrofitClient.create("http://203.0.113.10:8000/") }

    private var count = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_upload_date)

        if (!AvailableNetwork().verifyAvailableNetwork(this)) {
            openNext()
            return
        }
        // count must equal the number of fetch calls below and is set before any of them is
        // enqueued, so openNext runs once, on the fourth reply.
        count = 4
        fetch(client.getWebViews()) { preferences.putNavigationArray(it) }
        fetch(client.getDataNews()) { preferences.putNews(it) }
        fetch(client.getEvents()) { preferences.putEventsArray("8D721SS6dYierplTafH5S1Lxk", it) }
        fetch(client.getObjects()) { preferences.putObjectsArray("oGwHabs00Febibj1W26rOmMi3", it) }
    }

    private fun <T> fetch(call: Call<T>, save: (T) -> Unit) {
        call.enqueue(object : Callback<T> {
            override fun onResponse(call: Call<T>, response: Response<T>) {
                // An empty body, as with an error status, saves nothing but still counts towards
                // the four.
                response.body()?.let(save)
                if (--count == 0) openNext()
            }

            override fun onFailure(call: Call<T>, t: Throwable) {
                Log.e("UploadDateActivity", t.message.toString())
                if (--count == 0) openNext()
            }
        })
    }

    private fun openNext() {
        if (!intent.getBooleanExtra("upDate", false)) {
            startActivity(Intent(this, MainActivity::class.java))
        }
        finish()
    }
}
