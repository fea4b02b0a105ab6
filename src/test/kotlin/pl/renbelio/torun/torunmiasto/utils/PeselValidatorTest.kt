package pl.renbelio.torun.torunmiasto.utils

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PeselValidatorTest {

    @Test
    fun checkDigitAndBirthDateDecideValidity() {
        // 1944-05-14, 2002-07-08, 2000-02-29 (leap), 1880-01-15, 1999-12-31
        listOf("44051401359", "02270803624", "00222912349", "80811509871", "99123104564").forEach {
            assertTrue(it, PeselValidator(it).isValid())
        }
        // wrong check digit, 1900-02-29 (no leap day), month 13, day 0, April 31, too short, too long, a letter, empty
        listOf("44051401358", "00022912343", "44131401350", "44050001352", "44043101355",
            "4405140135", "440514013590", "4405140135a", "").forEach {
            assertFalse(it, PeselValidator(it).isValid())
        }
    }
}
