/*
 * Maps an upper-case English weekday name to its localized string resource. Any other input,
 * lower-case names included, gives an empty string.
 */
package pl.renbelio.torun.torunmiasto.utils

import android.content.Context
import pl.renbelio.torun.torunmiasto.R

object Translate {
    fun getDay(context: Context, string: String): String  = when (string) {
        "MONDAY" -> context.getString(R.string.MONDAY)
        "TUESDAY" -> context.getString(R.string.TUESDAY)
        "WEDNESDAY" -> context.getString(R.string.WEDNESDAY)
        "THURSDAY" -> context.getString(R.string.THURSDAY)
        "FRIDAY" -> context.getString(R.string.FRIDAY)
        "SATURDAY" -> context.getString(R.string.SATURDAY)
        "SUNDAY" -> context.getString(R.string.SUNDAY)
        else -> ""
    }
}
