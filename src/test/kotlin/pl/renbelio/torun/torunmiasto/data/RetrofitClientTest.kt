/*
 * Runs the Retrofit client against local HTTP servers. One test serves a parking array, then
 * checks the parsed fields and that the enqueued callback runs on the main looper. The other test
 * reads categories through Start.Server and checks that they arrive as raw text.
 */
package pl.renbelio.torun.torunmiasto.data

import android.os.Looper
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pl.renbelio.torun.torunmiasto.Start
import pl.renbelio.torun.torunmiasto.base.RetrofitClient
import pl.renbelio.torun.torunmiasto.models.Parking
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class RetrofitClientTest {

    @Test
    fun parkingArrayParsedAndCallbackOnMainLooper() {
        // Port 0 lets the system pick a free port, and the real port is read back from
        // server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/parking") { exchange ->
            val body = """[{"id":3,"title":"Parking Motoarena","geo_lat":"53.02","geo_lon":"18.59"}]""".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        var result: ArrayList<Parking>? = null
        var thread: Thread? = null
        // The torun.server property is pointed at the local server and restored in finally. The
        // test expects this property to take precedence over the address passed to create below.
        val setting = System.getProperty("torun.server")
        System.setProperty("torun.server", "http://127.0.0.1:${server.address.port}")
        try {
            RetrofitClient.create("http://203.0.113.10:8000/").getParking()
                .enqueue(object : Callback<ArrayList<Parking>> {
                    override fun onResponse(call: Call<ArrayList<Parking>>, response: Response<ArrayList<Parking>>) {
                        result = response.body(); thread = Thread.currentThread()
                    }
                    // A failure is rethrown rather than leaving result null until the deadline
                    // runs out.
                    override fun onFailure(call: Call<ArrayList<Parking>>, t: Throwable) = throw t
                })
            // Retrofit posts the callback to the main thread, and Robolectric only runs it when
            // the main looper is idled. The loop therefore sleeps and idles until a result arrives
            // or 10 seconds pass.
            val deadline = System.currentTimeMillis() + 10_000
            while (result == null && System.currentTimeMillis() < deadline) {
                Thread.sleep(10)
                shadowOf(Looper.getMainLooper()).idle()
            }
        } finally {
            System.setProperty("torun.server", setting)
            server.stop(0)
        }
        assertEquals("Parking Motoarena", result!!.single().title)
        assertEquals("53.02", result!!.single().geoLat)
        // The callback must have run on the main looper's thread, not on the network thread.
        assertEquals(Looper.getMainLooper().thread, thread)
    }

    @Test
    fun categoriesReachTheCallerAsTheServedText() {
        // execute runs the call synchronously inside use, so the server is closed as soon as the
        // body is read. The body is checked as text, which shows that getCategories hands back the
        // served JSON unparsed.
        val body = Start.Server().use { RetrofitClient.create("http://203.0.113.10:8000/").getCategories("objects").execute().body() }
        assertTrue(body!!.startsWith("[{\"id\":1,\"name\":\"Zabytki\",\"topCategory\":\"Zwiedzanie\"}"))
    }
}
