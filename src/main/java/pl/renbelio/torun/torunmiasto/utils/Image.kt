/*
 * Turns text keys and small integer codes into Android drawable resource IDs from R.drawable.
 * getImg maps a numeric code to one of the card keys and hands it to getResourceID. getResourceID
 * lowercases its input and looks it up in one large when table covering guide category icons,
 * weather icons, contact and action icons, card icons and planner buttons. Every path ends in a
 * drawable ID, because any key the table lacks falls through to guide_ic_inne, so callers never
 * get an error or a null. The object holds no state, so both functions can be called from anywhere
 * in any order.
 */
package pl.renbelio.torun.torunmiasto.utils

import pl.renbelio.torun.torunmiasto.R
import java.util.Locale

/**
 * A Kotlin object gives one stateless instance, so callers write Image.getResourceID(...) without
 * creating anything; no Context is needed because R.drawable values are compile-time constants.
 */
object Image {

    /**
     * Chooses a card icon from a numeric code by turning the code into a card key and reusing
     * getResourceID, so card keys and their drawables are defined in one place only. Codes 0 to 3
     * pick the four card_ic_tk_* drawables; any other value, including negatives and numbers above
     * 3, gives ic_background. Example: getImg(2) becomes "tk_szn", which the table maps to
     * card_ic_tk_szn, while getImg(9) becomes "tk_i" and returns ic_background.
     */
    fun getImg(id: Int): Int {
        // Branches are tested top to bottom against exact integer values; the else branch makes
        // the when exhaustive, which Kotlin requires for a when used as an expression.
        return when (id) {
            // These key strings must stay exactly equal, after lowercasing, to the matching
            // entries in getResourceID; a mismatch would quietly fall through to guide_ic_inne
            // instead of failing.
            0 -> getResourceID("tk_ms")
            1 -> getResourceID("tk_dr")
            2 -> getResourceID("tk_szn")
            // Codes outside 0..3 land here, and "tk_i" maps to ic_background rather than to the
            // table's general fallback guide_ic_inne, so unknown card codes show a background
            // instead of the category icon.
            3 -> getResourceID("tk_s")
            else -> getResourceID("tk_i")
        }
    }

    /**
     * Looks up a drawable ID for a text key, such as a category name, a weather condition label or
     * an action name like "phone" or "share". The key is lowercased with the device default locale
     * and then compared for exact equality, so case is ignored but spacing, diacritics and word
     * order are not: "Hotele" and "HOTELE" both give guide_ic_hotele, while "hotele " with a
     * trailing space gives guide_ic_inne. Several keys differ only by a suffix and point to
     * different drawables, for example "zachmurzenie duze" gives weather_ic_zachmurzenie_duze
     * while "zachmurzenie duze 3" gives weather_ic_zachmurzenie_duze_new, so a new key must match
     * the caller's exact text.
     */
    fun getResourceID(string:String):Int {

        // Every key in the table is written in lowercase so it can match the lowercased input; an
        // entry containing a capital letter could never be reached. A when over a String compares
        // with equals, checks branches in order and takes the first equal one. The final else
        // returns guide_ic_inne, so the function always returns some drawable ID and never throws
        // for an unknown key. The same drawable can sit under more than one key: guide_ic_inne is
        // both the "inne" entry and the fallback.
        return when(string.lowercase(Locale.getDefault())) {
            "bistra / bary"                                 -> R.drawable.guide_ic_bistrabary
            "kuchnia polska w toruniu"                      -> R.drawable.guide_ic_kuchniapolskawtoruniu
            "cukiernie i kawiarnie"                         -> R.drawable.guide_ic_cukiernieikawiarnie
            "pizzerie"                                      -> R.drawable.guide_ic_pizzerie
            "pierniki"                                      -> R.drawable.guide_ic_pierniki
            "pierogarnie"                                   -> R.drawable.guide_ic_pierogarnie
            "gastronomia"                                   -> R.drawable.guide_ic_gastronomia
            "hostele"                                       -> R.drawable.guide_ic_hostele
            "noclegi na każdą kieszeń"                      -> R.drawable.guide_ic_nocleginakazdakieszen
            "noclegi"                                       -> R.drawable.guide_ic_noclegi
            "apartamenty"                                   -> R.drawable.guide_ic_apartamenty
            "obiekty konferencyjne"                         -> R.drawable.guide_ic_objektykonferencyjne
            "kempingi"                                      -> R.drawable.guide_ic_kempingi
            "spa i wellness"                                -> R.drawable.guide_ic_spaiwellness
            "śniadania"                                     -> R.drawable.guide_ic_sniadania
            "hotele"                                        -> R.drawable.guide_ic_hotele
            "miasto"                                        -> R.drawable.guide_ic_miasto
            "zakupy"                                        -> R.drawable.guide_ic_zakupy
            "zabytki"                                       -> R.drawable.guide_ic_zabytki
            "galerie"                                       -> R.drawable.guide_ic_galerie
            "muzea"                                         -> R.drawable.guide_ic_muzea
            "festiwale i imprezy"                           -> R.drawable.guide_ic_festiwaleiimprezy

            "atrakcje w toruniu"                            -> R.drawable.guide_ic_atrakcjewtoruniu
            "tematycznie"                                   -> R.drawable.guide_ic_tematycznie
            "aktywnie"                                      -> R.drawable.guide_ic_aktywnie
            "rozrywka"                                      -> R.drawable.guide_ic_rozrywka
            "atrakcje w regionie"                           -> R.drawable.guide_ic_atrakcjewregionie

            "twierdza toruń"                                -> R.drawable.guide_ic_twierdzatorun
            "mikołaj kopernik"                              -> R.drawable.guide_ic_mikolajkopernik


            "transport"                                     -> R.drawable.guide_ic_transport
            "parkowanie"                                    -> R.drawable.guide_ic_parkowanie
            "drogi"                                         -> R.drawable.guide_ic_drogi
            "mzk"                                           -> R.drawable.guide_ic_mzk
            "kolej"                                         -> R.drawable.guide_ic_kolej
            "autobusy"                                      -> R.drawable.guide_ic_autobusy
            "lotnisko"                                      -> R.drawable.guide_ic_lotnisko
            "wycieczki szkolne"                             -> R.drawable.guide_ic_wycieczkiszkolne
            "atrakcje dla dzieci"                           -> R.drawable.guide_ic_atrakcjedladzieci
            "kina"                                          -> R.drawable.guide_ic_kina
            "teatry"                                        -> R.drawable.guide_ic_teatry
            "kluby"                                         -> R.drawable.guide_ic_kluby
            "sport"                                         -> R.drawable.guide_ic_sport
            "baseny"                                        -> R.drawable.guide_ic_baseny
            "lodowiska"                                     -> R.drawable.guide_ic_lodowiska
            "kręgielnie"                                    -> R.drawable.guide_ic_kregielnie
            "restauracje"                                   -> R.drawable.guide_ic_restauracje
            "ruby"                                          -> R.drawable.guide_ic_ryby

            "korty tenisowe"                                -> R.drawable.guide_ic_kortytenisowe
            "usługi przewodnickie"                          -> R.drawable.guide_ic_uslugiprzewodnickie
            " konsultacje"                                  -> R.drawable.guide_ic_konsultacje
            "schroniska szkolne"                            -> R.drawable.guide_ic_schroniskaszkolne
            "na weekend"                                    -> R.drawable.guide_ic_naweekend
            "konsultacje"                                   -> R.drawable.guide_ic_konsultacje
            "zwiedzanie"                                    -> R.drawable.guide_ic_zwiedzanie
            "imprezy"                                       -> R.drawable.guide_ic_imprezy
            "inne"                                          -> R.drawable.guide_ic_inne
            ""                                              -> R.drawable.guide_ic_inne
            "alerty"                                        -> R.drawable.guide_ic_alerty
            "slaby snieg new"                               -> R.drawable.weather_ic_slaby_snieg_new
            "snieg z deszczem new"                          -> R.drawable.weather_ic_snieg_z_deszczem_new
            "przelotny snieg new"                           -> R.drawable.weather_ic_przelotny_snieg_new
            "zachmurzenie duze i snieg new"                 -> R.drawable.weather_ic_zachmurzenie_duze_i_snieg_new
            "zachmurzenie duze i snieg"                     -> R.drawable.weather_ic_zachmurzenie_duze_i_snieg
            "zachmurzenie duze i umiarkowany snieg new"     -> R.drawable.weather_ic_zachmurzenie_duze_i_umiarkowany_snieg_new
            "zachmurzenie duze i deszcz ze sniegiem new"    -> R.drawable.weather_ic_zachmurzenie_duze_i_deszcz_ze_sniegiem_new
            "zachmurzenie duze i deszcz"                    -> R.drawable.weather_ic_zachmurzenie_duze_i_deszcz
            "przelotny deszcz burza"                        -> R.drawable.weather_ic_przelotny_deszcz_burza
            "slaby deszcz"                                  -> R.drawable.weather_ic_slaby_deszcz
            "sucha burza"                                   -> R.drawable.weather_ic_sucha_burza
            "mzawka"                                        -> R.drawable.weather_ic_mzawka
            "intensywny deszcz"                             -> R.drawable.weather_ic_intensywny_deszcz
            "burza"                                         -> R.drawable.weather_ic_burza
            "intensywny snieg"                              -> R.drawable.weather_ic_intensywny_snieg
            "zachmurzenie umiarkowane i umiarkowany snieg new"  -> R.drawable.weather_ic_zachmurzenie_umiarkowane_i_umiarkowany_snieg_new
            "zachmurzenie duze i deszcz ze sniegiem"        -> R.drawable.weather_ic_zachmurzenie_duze_i_deszcz_ze_sniegiem
            "zachm umiarkowane"                             -> R.drawable.weather_ic_zachm_umiarkowane
            "zachmurzenie umiarkowane i deszcz"             -> R.drawable.weather_ic_zachmurzenie_umiarkowane_i_deszcz
            "zachmurzenie umiarkowane i slaby deszcz"       -> R.drawable.weather_ic_zachmurzenie_umiarkowane_i_slaby_deszcz
            "przelotny deszcz"                              -> R.drawable.weather_ic_przelotny_deszcz
            "zachmurzenie duze i slaby snieg new"           -> R.drawable.weather_ic_zachmurzenie_duze_i_slaby_snieg_new
            "zachmurzenie duze i slaby deszcz"              -> R.drawable.weather_ic_zachmurzenie_duze_i_slaby_deszcz
            "mgla"                                          -> R.drawable.weather_ic_mgla
            "zachmurzenie duze i burza"                     -> R.drawable.weather_ic_zachmurzenie_duze_i_burza
            "zachmurzenie umiarkowane i slaby snieg"        -> R.drawable.weather_ic_zachmurzenie_umiarkowane_i_slaby_snieg
            "zamglenie"                                     -> R.drawable.weather_ic_zamglenie
            "zachmurzenie male"                             -> R.drawable.weather_ic_zachmurzenie_male
            "zachmurzenie umiarkowane"                      -> R.drawable.weather_ic_zachmurzenie_umiarkowane
            "zachmurzenie umiarkowane i burza"              -> R.drawable.weather_ic_zachmurzenie_umiarkowane_i_burza
            "zachmurzenie calkowite"                        -> R.drawable.weather_ic_zachmurzenie_calkowite
            "slaby snieg"                                   -> R.drawable.weather_ic_slaby_snieg
            "bezchmurnie"                                   -> R.drawable.weather_ic_bezchmurnie
            "zachmurzenie umiarkowane 2"                    -> R.drawable.weather_ic_zachmurzenie_umiarkowane_new
            "umiarkowany deszcz"                            -> R.drawable.weather_ic_umiarkowany_deszcz
            "umiarkowany snieg"                             -> R.drawable.weather_ic_umiarkowany_snieg
            "zachmurzenie duze"                             -> R.drawable.weather_ic_zachmurzenie_duze
            "zachmurzenie duze 3"                           -> R.drawable.weather_ic_zachmurzenie_duze_new
            "snieg z deszczem"                              -> R.drawable.weather_ic_snieg_z_deszczem
            "tripadvisor"                                   -> R.drawable.ic_tripavisor
            "facebookurl"                                   -> R.drawable.ic_facebook
            "bookingurl"                                    -> R.drawable.ic_booking
            "www"                                           -> R.drawable.ic_web_site
            "navigation"                                    -> R.drawable.ic_navigation_google
            "share"                                         -> R.drawable.ic_share_button
            "phone"                                         -> R.drawable.ic_phone
            "email"                                         -> R.drawable.ic_mail
            "tk_ms"                                         -> R.drawable.card_ic_tk_ms
            "tk_dr"                                         -> R.drawable.card_ic_tk_dr
            "tk_szn"                                        -> R.drawable.card_ic_tk_szn
            "tk_s"                                          -> R.drawable.card_ic_tk_s
            "tk_i"                                          -> R.drawable.ic_background
            "planer_add"                                    -> R.drawable.ic_planer_add
            "planer_delete"                                 -> R.drawable.ic_planer_minus
            else                                            -> R.drawable.guide_ic_inne
        }
    }
}
