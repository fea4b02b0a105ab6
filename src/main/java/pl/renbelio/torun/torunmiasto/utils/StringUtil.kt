/*
 * Cleans text for display: trims wrapper characters and stray separators, joins the web links
 * found in text, and strips HTML spacing tags.
 */
package pl.renbelio.torun.torunmiasto.utils

import java.util.regex.Pattern

object StringUtil {
    /**
     * Drops the first and last characters, then a leading comma, a trailing comma and a leading
     * space, so "[, a, b,]" becomes "a, b". A string shorter than two characters throws.
     */
    fun normalizeStringChar(str: String): String {
        var s = str
            .substring(1, str.length - 1)
        if (s.startsWith(",")) s = s.substring(1)
        var s1 = if (s.endsWith(",")) s.substring(0, s.length - 1) else s
        if (s1.endsWith(", ")) s1 = s1.substring(0, s.length - 2)
        if (s1.startsWith(" ")) s1 = s1.substring(1)
        return s1
    }

    fun extractUrls(text: String): String {
        val containedUrls = ArrayList<String>()
        val urlRegex =
            "\\(?\\b(https://|www[.])[-A-Za-z0-9+&amp;@#/%?=~_()|!:,.;]*[-A-Za-z0-9+&amp;@#/%=~_()|]"
        val pattern = Pattern.compile(urlRegex, Pattern.CASE_INSENSITIVE)
        val urlMatcher = pattern.matcher(text)
        while (urlMatcher.find())
            containedUrls.add(
                text.substring(
                    urlMatcher.start(0),
                    urlMatcher.end(0)
                )
            )
        return  containedUrls.toString().substring(1).substring(0, containedUrls.toString().substring(1).length - 1)
    }


    fun removeLastChar(str: String): String {
        return str.substring(0, str.length - 1)
    }

    fun replaceHtmlMargin(string: String): String = string
        .replace("<br />", "")
        .replace("<p>&nbsp;</p>", "")



}
