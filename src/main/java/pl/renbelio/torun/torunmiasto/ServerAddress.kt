package pl.renbelio.torun.torunmiasto

/**
 * The one address setting: when the JVM property `torun.server` is set (e.g. "http://127.0.0.1:8080"), the scheme, host
 * and port of [url] are replaced by it and the path and query are kept; unset, [url] is returned as it is.
 */
fun serverUrl(url: String): String {
    val server = System.getProperty("torun.server") ?: return url
    val pathStart = url.indexOf('/', url.indexOf("://") + 3)
    return server.trimEnd('/') + if (pathStart < 0) "" else url.substring(pathStart)
}
