/*
 * Maps an accessibility category number from 1 to 18 to a drawable and to a string resource, using
 * two parallel when tables keyed by the same numbers. Calling getImage and getTitle with one
 * position gives a matching icon and label. Any number outside 1..18 makes both return 0, which
 * Android never assigns as a resource ID.
 */
package pl.renbelio.torun.torunmiasto.utils

import pl.renbelio.torun.torunmiasto.R

object Accessibility {

    /**
     * Starts from 0 and overwrites it only in a matching branch, so position 7 returns
     * R.drawable.accessibility_schody while 0 or 19 fall through.
     */
    fun getImage(position: Int): Int {
        var image = 0
        when(position) {
            1 -> image = R.drawable.accessibility_brak_dostepnosci
            2 -> image = R.drawable.accessibility_dostepne
            3 -> image = R.drawable.accessibility_dostepne_z_utrudnieniami
            4 -> image = R.drawable.accessibility_dostepne_z_zewnatrz
            5 -> image = R.drawable.accessibility_dostepne_z_pomoca_personelu
            6 -> image = R.drawable.accessibility_mur_plot
            7 -> image = R.drawable.accessibility_schody
            8 -> image = R.drawable.accessibility_przebieznosc_ograniczona_bruk_piasek_itp
            9 -> image = R.drawable.accessibility_stopien_kraweznik_prog
            10 -> image = R.drawable.accessibility_obszar_niedostepny
            11 -> image = R.drawable.accessibility_przebieznosc_dobra_alfalt_plytki_chodnikowe
            12 -> image = R.drawable.accessibility_przystanek_autobusow_niskopodwoziowych
            13 -> image = R.drawable.accessibility_miejsce_parkingowe_dla_osob_niepelnosprawnych
            14 -> image = R.drawable.accessibility_dzwonek
            15 -> image = R.drawable.accessibility_wejscie_najbardziej_dogodne
            16 -> image = R.drawable.accessibility_przystanek_tramwajow_niskopodwoziowych
            17 -> image = R.drawable.accessibility_toaleta
            18 -> image = R.drawable.accessibility_winda
        }
        // 0 here means no branch matched, and a resource lookup with 0 fails.
        return image
    }

    /**
     * Uses the same numbering as getImage, so position 7 gives R.string.accessibility07 to go with
     * that icon; the suffix is the position in two digits.
     */
    fun getTitle(position: Int): Int {
        var title = 0
        when(position) {
            1 -> title = R.string.accessibility01
            2 -> title = R.string.accessibility02
            3 -> title = R.string.accessibility03
            4 -> title = R.string.accessibility04
            5 -> title = R.string.accessibility05
            6 -> title = R.string.accessibility06
            7 -> title = R.string.accessibility07
            8 -> title = R.string.accessibility08
            9 -> title = R.string.accessibility09
            10 -> title = R.string.accessibility10
            11 -> title = R.string.accessibility11
            12 -> title = R.string.accessibility12
            13 -> title = R.string.accessibility13
            14 -> title = R.string.accessibility14
            15 -> title = R.string.accessibility15
            16 -> title = R.string.accessibility16
            17 -> title = R.string.accessibility17
            18 -> title = R.string.accessibility18
        }
        return title
    }
}
