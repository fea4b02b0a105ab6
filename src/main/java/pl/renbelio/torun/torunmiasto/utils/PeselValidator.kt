package pl.renbelio.torun.torunmiasto.utils

import java.util.Calendar
import java.util.GregorianCalendar

/**
 * PESEL: 11 digits, YYMMDD with the century in the month (+80 for 18xx, +0 for 19xx, +20, +40, +60
 * for 20xx-22xx), then a serial and a check digit from the weights 1,3,7,9.
 */
class PeselValidator(private val pesel: String) {

    fun isValid(): Boolean {
        if (pesel.length != 11 || !pesel.all { it in '0'..'9' }) return false
        val digits = pesel.map { it - '0' }
        val weights = intArrayOf(1, 3, 7, 9, 1, 3, 7, 9, 1, 3)
        val sum = (0 until 10).sumOf { digits[it] * weights[it] }
        if ((10 - sum % 10) % 10 != digits[10]) return false
        return isBirthDateValid(digits)
    }

    private fun isBirthDateValid(digits: List<Int>): Boolean {
        var month = digits[2] * 10 + digits[3]
        val century = when (month) {
            in 1..12 -> 1900
            in 21..32 -> 2000
            in 41..52 -> 2100
            in 61..72 -> 2200
            in 81..92 -> 1800
            else -> return false
        }
        month %= 20
        val year = century + digits[0] * 10 + digits[1]
        val day = digits[4] * 10 + digits[5]
        val daysInMonth = GregorianCalendar(year, month - 1, 1).getActualMaximum(Calendar.DAY_OF_MONTH)
        return day in 1..daysInMonth
    }
}
