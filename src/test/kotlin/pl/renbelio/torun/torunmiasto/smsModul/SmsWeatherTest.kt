/*
 * Robolectric tests that drive the SMS messages screen, the weather forecast and the air-quality
 * screen inside the running app, and compare what the views show with the fixture data. Each test
 * launches the main activity with Start.launch and opens a screen by its menu label with open;
 * rows, holder, last and top read back list rows and the fragment on top. JUnit creates a new
 * instance for each test, so every test gets its own DataCopy directory and Start.Server, and stop
 * closes both afterwards. Several tests delete or rewrite a file under data partway through, so
 * that the next request fails or returns other content, then check which panel or rows appear.
 */
package pl.renbelio.torun.torunmiasto.smsModul

import android.content.Intent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import pl.renbelio.torun.torunmiasto.R
import pl.renbelio.torun.torunmiasto.Start
import pl.renbelio.torun.torunmiasto.DataCopy
import pl.renbelio.torun.torunmiasto.holder
import pl.renbelio.torun.torunmiasto.last
import pl.renbelio.torun.torunmiasto.open
import pl.renbelio.torun.torunmiasto.rows
import pl.renbelio.torun.torunmiasto.top
import pl.renbelio.torun.torunmiasto.base.BaseFragment
import pl.renbelio.torun.torunmiasto.fragments.smsModul.SmsFragment
import pl.renbelio.torun.torunmiasto.fragments.weathersModul.SmogFragment
import pl.renbelio.torun.torunmiasto.fragments.weathersModul.WeatherAdapter
import pl.renbelio.torun.torunmiasto.models.SmsBody
import pl.renbelio.torun.torunmiasto.models.Weather
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class SmsWeatherTest {

    /**
     * Working copy of the fixture files; tests change files under data to alter what later
     * requests return.
     */
    private val copy = DataCopy("sms-weather")
    private val data = copy.dir
    private val server = Start.Server()

    /**
     * Closes the server before the data copy, so the server is not left using a directory that is
     * being closed.
     */
    @After
    fun stop() {
        server.close()
        copy.close()
    }

    /**
     * Joins the visible texts of each of the first count rows into one string, e.g. a name and its
     * count become "Drogi #Liczba wiadomości: 4".
     */
    private fun categories(list: RecyclerView, count: Int) =
        rows(list, count).map { Start.texts(it).joinToString(" ") }

    @Test
    fun smsCategoriesOpenTheirMessagesNewestFirstAndAHiddenOneStaysHidden() {
        val main = Start.launch()
        val sms = open(main, "Komunikaty SMS")
        val list = sms.findViewById<RecyclerView>(R.id.fragment_sms_rv)
        // Four categories with counts 4, 1, 2 and 1.
        assertEquals(listOf("Drogi #Liczba wiadomości: 4", "MZK #Liczba wiadomości: 1", "Alerty #Liczba wiadomości: 2",
            "Imprezy #Liczba wiadomości: 1"), categories(list, 4))

        // Tapping a category turns the same RecyclerView into its message list, so rows are read
        // from list again.
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val messages = rows(list, 4)
        assertEquals("Drogi", sms.findViewById<TextView>(R.id.sms_title).text)
        assertEquals(listOf("2025-05-16 06:05", "2025-05-15 07:30", "2025-05-12 08:15", "2025-04-28 09:00"),
            messages.map { it.findViewById<TextView>(R.id.date).text.toString() })
        // The third newest message, dated 2025-05-12 08:15, opens its link in an external
        // ACTION_VIEW activity.
        messages[2].findViewById<View>(R.id.wrap).performClick()
        val link = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, link.action)
        assertEquals("https://www.city-portal.example/komunikaty/objazd-linii-2", link.dataString)

        // Deleting the newest message needs the dialog's positive button. Afterwards Drogi drops
        // from 4 to 3 and Alerty from 2 to 1, so that one message was counted in both categories.
        messages[0].findViewById<View>(R.id.delete).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.positive_button).performClick()
        assertEquals(listOf("Drogi #Liczba wiadomości: 3", "MZK #Liczba wiadomości: 1", "Alerty #Liczba wiadomości: 1",
            "Imprezy #Liczba wiadomości: 1"), categories(list, 4))

        // After leaving the screen and opening it again, the deleted message is still absent, so
        // the hidden ids outlive the fragment.
        main.onBackPressedDispatcher.onBackPressed()
        assertTrue(Start.idleUntil { last(main) == null })
        val again = open(main, "Komunikaty SMS").findViewById<RecyclerView>(R.id.fragment_sms_rv)
        assertEquals("Drogi #Liczba wiadomości: 3", categories(again, 4)[0])
        again.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertEquals(listOf("2025-05-15 07:30", "2025-05-12 08:15", "2025-04-28 09:00"),
            rows(again, 3).map { it.findViewById<TextView>(R.id.date).text.toString() })
    }

    @Test
    fun smsCategoryCountsLeaveHiddenMessagesOut() {
        val main = Start.launch()
        val list = open(main, "Komunikaty SMS").findViewById<RecyclerView>(R.id.fragment_sms_rv)
        // Waits for the first load so the fragment and its adapter exist before getSMSCategory is
        // called by hand.
        categories(list, 4)
        val fragment = last(main) as SmsFragment
        // Worked case: ids 2 and 4 are hidden, so Drogi counts only id 1, Alerty counts ids 1 and
        // 3, and Imprezy, which has no visible message, gets no row at all.
        fragment.preferences.putDeletedSMSArray(arrayListOf(2, 4))
        fragment.getSMSCategory(arrayListOf(sms(1, "Drogi,Alerty,"), sms(2, "Drogi,"), sms(3, "Alerty,"), sms(4, "Imprezy,")))
        assertEquals(listOf("Drogi #Liczba wiadomości: 1", "Alerty #Liczba wiadomości: 2"), categories(list, 2))
    }

    /**
     * Builds a message whose category field is a comma-terminated list of category names.
     */
    private fun sms(id: Int, category: String) = SmsBody().apply { this.id = id; this.category = category; bodyVal = "x" }

    @Test
    fun smsErrorAnswerShowsTheEmptyListMessage() {
        val main = Start.launch()
        // Without the export file the SMS request fails; the empty-list panel must show and the
        // spinner must be gone.
        File(data, "exports/mobile/x_export_sms.json").delete()
        val sms = open(main, "Komunikaty SMS")
        assertTrue(Start.idleUntil { sms.findViewById<View>(R.id.fragment_sms_size_array_wrap).isShown })
        assertFalse(sms.findViewById<View>(R.id.fragment_sms_progress_bar).isShown)
    }

    @Test
    fun weatherShowsCurrentConditionsForecastCardsAndTheCommentary() {
        val main = Start.launch()
        val weather = open(main, "Pogoda")
        assertTrue(Start.idleUntil { weather.findViewById<View>(R.id.weather_header).isShown })
        // Header values in order: temperature, humidity, pressure and wind speed.
        assertEquals(listOf("17.4 °C", "62 %", "1013.2 hPa", "11 km/h"), Start.texts(weather.findViewById(R.id.weather_header)))

        val list = weather.findViewById<RecyclerView>(R.id.verticalWeatherRV)
        // Waits for the four forecast cards before reading any holder.
        assertTrue(Start.idleUntil { list.isShown && list.adapter?.itemCount == 4 })
        val first = holder(list, 0).itemView
        // texts drops views that are not shown, so this card lists seven values and no
        // weather-phenomenon row, while the Saturday card lists eight, with "burza".
        assertEquals(listOf("Środa 2025-05-14", "8/10 °C", "17/19 °C", "0.4 mm", "1014 hPa", "12 km/h", "SW"), texts(first))
        assertEquals(R.drawable.weather_ic_zachmurzenie_umiarkowane_i_slaby_deszcz,
            shadowOf(first.findViewById<ImageView>(R.id.weather_icon).drawable).createdFromResId)
        val comment = first.findViewById<TextView>(R.id.weather_more_text)
        // Tapping the card shows the commentary, and tapping it again sets it back to GONE.
        first.performClick()
        assertTrue(comment.isShown)
        assertEquals("W środę zachmurzenie umiarkowane i przelotne opady deszczu. Od czwartku coraz cieplej – w piątek nawet 24°C.",
            comment.text.toString())
        first.performClick()
        assertEquals(View.GONE, comment.visibility)

        assertEquals(listOf("Czwartek 2025-05-15", "7/9 °C", "19/21 °C", "0 mm", "1018 hPa", "8 km/h", "W"), texts(holder(list, 1).itemView))
        assertEquals(listOf("Sobota 2025-05-17", "burza", "11/13 °C", "20/22 °C", "3.2 mm", "1009 hPa", "18 km/h", "NW"),
            texts(holder(list, 3).itemView))
        assertEquals(R.drawable.weather_ic_zachmurzenie_duze_i_burza,
            shadowOf(holder(list, 3).itemView.findViewById<ImageView>(R.id.weather_icon).drawable).createdFromResId)
    }

    @Test
    fun weatherCardRowsHiddenForOneDayShowAgainWhenTheHolderIsReused() {
        val main = Start.launch()
        // The second day has "-" or "" in every field, so its rows are hidden; the third has every
        // value filled.
        val days = arrayListOf(Weather("2025-05-14 00:00:00"), Weather("2025-05-15 00:00:00", rodzajZjawiska = "-", tmin = "-", tmax = "",
            opady = "-", cisnienie = "-", kierunekWiatru = "-", predkoscWiatru = "-"), Weather("2025-05-17 00:00:00", "17", "11÷13", "20÷22",
            "3.2", "burza", "1009", "NW", "18 km/h", "zachmurzenie duze i burza"))
        val adapter = WeatherAdapter(days, main, "")
        val holder = adapter.onCreateViewHolder(FrameLayout(main), 0)
        // Binding the empty day and then the full day to one holder checks that every hidden row
        // is set visible again when the holder is reused.
        adapter.onBindViewHolder(holder, 1)
        adapter.onBindViewHolder(holder, 2)
        assertEquals(List(7) { View.VISIBLE }, listOf(holder.info, holder.tMinWrap, holder.tMaxWrap, holder.opadyWrap, holder.cisnienieWrap,
            holder.predkoscWrap, holder.kierunekWrap).map { it.visibility })
        assertEquals("burza", holder.info.text.toString())
    }

    /**
     * Reads the card fields in display order and keeps only those shown, so a missing entry means
     * a hidden row.
     */
    private fun texts(card: View) = listOf(R.id.weather_card_date, R.id.weather_info_screen, R.id.tMin, R.id.tMax, R.id.opady,
        R.id.cisnienie, R.id.predkosc, R.id.kierunek).map { card.findViewById<TextView>(it) }.filter { it.isShown }.map { it.text.toString() }

    @Test
    fun airQualityShowsEachStationAndRefreshFetchesAgain() {
        val main = Start.launch()
        open(main, "Pogoda").findViewById<View>(R.id.weather_smog).performClick()
        assertTrue(Start.idleUntil { last(main) is SmogFragment })
        val smog = top<BaseFragment>(main).requireView()
        // One row per station with name, PM10, PM25 and O3; a missing value shows as "-".
        assertEquals(listOf(listOf("Toruń, ul. Dziewulskiego", "23.1", "12.4", "-"), listOf("Toruń, ul. Kaszczorecka", "31", "-", "40"),
            listOf("Toruń, ul. Przy Kaszowniku", "18.6", "9.8", "52")), rows(smog.findViewById(R.id.verticalSmogRV), 3).map { smog(it) })

        // Rewrites the station file with a single station; after refresh the list holds only that
        // one row, so refresh replaces the list rather than adding to it.
        File(data, "substzestacji.txt").writeText("{\"Toru\\u0144, ul. Dziewulskiego\":[{\"PM10\":\"41.0\"},{\"PM25\":\"20.2\"},{\"O3\":\"33\"}]}")
        smog.findViewById<View>(R.id.fragment_smog_refresh).performClick()
        assertEquals(listOf(listOf("Toruń, ul. Dziewulskiego", "41.0", "20.2", "33")),
            rows(smog.findViewById(R.id.verticalSmogRV), 1).map { smog(it) })
    }

    @Test
    fun weatherAndAirQualityFailuresHideTheSpinnerAndShowTheNoInternetPanel() {
        val main = Start.launch()
        // Without the weather file the forecast request fails; the no-internet panel replaces the
        // spinner.
        File(data, "json/WeatherServices").delete()
        val weather = open(main, "Pogoda")
        assertTrue(Start.idleUntil { weather.findViewById<View>(R.id.fragment_weather_no_internet).isShown })
        assertFalse(weather.findViewById<View>(R.id.weatherProgressBar).isShown)

        weather.findViewById<View>(R.id.weather_smog).performClick()
        assertTrue(Start.idleUntil { last(main) is SmogFragment })
        val smog = top<BaseFragment>(main).requireView()
        // Waits for the first three rows so the first load is finished before the station file is
        // removed.
        rows(smog.findViewById(R.id.verticalSmogRV), 3)
        val progress = smog.findViewById<View>(R.id.fragment_smog_progress_bar)
        File(data, "substzestacji.txt").delete()
        smog.findViewById<View>(R.id.fragment_smog_refresh).performClick()
        assertTrue(Start.idleUntil { !progress.isShown })
        assertTrue(smog.findViewById<View>(R.id.fragment_smog_no_internet).isShown)
        // With the server stub stopped, a refresh shows the spinner at once and then still hides
        // it.
        server.stub.stop()
        smog.findViewById<View>(R.id.fragment_smog_refresh).performClick()
        assertTrue(progress.isShown)
        assertTrue(Start.idleUntil { !progress.isShown })
    }

    /**
     * Reads address, PM10, PM25 and O3 from one air-quality row.
     */
    private fun smog(row: View) = listOf(R.id.smog_address, R.id.pm10, R.id.pm25, R.id.o3).map { row.findViewById<TextView>(it).text.toString() }

    @Test
    fun airQualityParserGivesADashForNullAndKeepsAValue() {
        val main = Start.launch()
        open(main, "Pogoda").findViewById<View>(R.id.weather_smog).performClick()
        assertTrue(Start.idleUntil { last(main) is SmogFragment })
        val smog = last(main) as SmogFragment
        val list = smog.requireView().findViewById<RecyclerView>(R.id.verticalSmogRV)
        rows(list, 3)
        // Calls the private parser through reflection. A null value becomes "-", a quoted value is
        // kept as written and a bare number shows as its digits, e.g. 61.
        SmogFragment::class.java.getDeclaredMethod("parseSmogString", String::class.java, View::class.java)
            .apply { isAccessible = true }
            .invoke(smog, "{\"Bielany\":[{\"PM10\":null},{\"PM25\":\"7.5\"},{\"O3\":61}],\"Rubinkowo\":[{\"PM10\":19},{\"PM25\":null},{\"O3\":null}]}",
                smog.requireView())
        assertEquals(listOf(listOf("Bielany", "-", "7.5", "61"), listOf("Rubinkowo", "19", "-", "-")), rows(list, 2).map { smog(it) })
    }
}
