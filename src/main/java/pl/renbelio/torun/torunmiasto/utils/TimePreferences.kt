/*
 * Stores and reads a time as epoch milliseconds in shared preferences. A missing key reads as 0,
 * the epoch start, and the result is always in UTC.
 */
package pl.renbelio.torun.torunmiasto.utils

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import org.joda.time.DateTime
import org.joda.time.DateTimeZone

object TimePreferences {
    fun SharedPreferences.readTourTime(key: String) : DateTime {
        return DateTime(getLong(key, 0), DateTimeZone.UTC)
    }

    fun SharedPreferences.writeTourTime(time: Long, key: String) {
        edit().putLong(key, time).apply()
    }

    fun defaultPrefs(context: Context): SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
}
