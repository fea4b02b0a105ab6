/*
 * Stores a list of News through Preferences and reads it back with a second Preferences on the
 * same application, so the values must come from storage rather than from the first object's
 * state. Both a fresh store and an unknown events key read as empty lists.
 */
package pl.renbelio.torun.torunmiasto.data

import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pl.renbelio.torun.torunmiasto.models.News
import pl.renbelio.torun.torunmiasto.utils.Preferences

@RunWith(RobolectricTestRunner::class)
class PreferencesTest {

    @Test
    fun storedListReadsBackTypedAndMissingKeyIsEmpty() {
        val preferences = Preferences(RuntimeEnvironment.getApplication())
        assertTrue(preferences.getNews().isEmpty())
        assertTrue(preferences.getEventsArray("no such key").isEmpty())

        // The gallery list checks that a nested list survives the round trip with its order kept.
        val news = News().apply { id = 7; title = "Noc Muzeów"; gallery = arrayListOf("/a.png", "/b.png") }
        preferences.putNews(arrayListOf(news))

        val read = Preferences(RuntimeEnvironment.getApplication()).getNews().single()
        assertEquals(7, read.id)
        assertEquals("Noc Muzeów", read.title)
        assertEquals(listOf("/a.png", "/b.png"), read.gallery)
    }
}
