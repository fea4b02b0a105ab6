// Stand-in for every server the app talks to, as one local JDK HTTP server: the city API (203.0.113.10:8000 and
// 203.0.113.1:8000), its static files (203.0.113.10), the waste-schedule site, the city-portal exports and the weather
// site. The address setting keeps each address's path, so the paths are the real ones. Answers come from the data folder:
// /get-streets, /insert-client, /delet-client: get-streets.json, whose clients change in this server's memory only;
// /get_categories: the entry of get_categories.json named by the body; /exports/mobile/x_export_<n>.php: the entry of
// exports/mobile/x_export_<n>.json named by the query's type; /harmonogramy/<city>/<street>/<number>/: an HTML page of
// harmonogramy.json and ajax/; any other path: the file at the path or the path + ".json" (/news, /ajax/ulice/,
// /json/WeatherServices, /files/img/news.png ...), a JSON array filtered by the query parameters that name its fields.
// StubServer.start(folder, port = 0 for any free one) gives .url and .stop(); main takes the folder and the port.
package standin

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class StubServer private constructor(val data: File, port: Int, private val log: Boolean) {
    private class Answer(val code: Int, val type: String, val body: ByteArray)

    private val gson = Gson()
    private val streets = read("get-streets.json")!!.asJsonArray
    private val executor: ExecutorService = Executors.newCachedThreadPool { Thread(it, "stub-server").apply { isDaemon = true } }
    /**
     * Binds to the loopback address only, so just this machine can reach it, unlike the city
     * servers, which the app reaches at their own network hosts.
     */
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val url: String get() = "http://127.0.0.1:${http.address.port}"

    init {
        http.createContext("/") { handle(it) }
        http.executor = executor
        http.start()
    }

    fun stop() {
        http.stop(0)
        executor.shutdownNow()
    }

    private fun handle(exchange: HttpExchange) {
        val answer = try {
            val target = exchange.requestURI.toString()
            val path = URLDecoder.decode(target.substringBefore('?').replace("+", "%2B"), "UTF-8").replace(Regex("/+"), "/")
            val query = query(target.substringAfter('?', ""))
            val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            when {
                path == "/get-streets" -> json(synchronized(streets) { streets.toString() })
                path == "/insert-client" || path == "/delet-client" -> client(path == "/insert-client", body)
                path == "/get_categories" -> read("get_categories.json")?.asJsonObject?.get(body.trim())?.let { json(it.toString()) }
                path.startsWith("/exports/") -> export(path, query)
                path.startsWith("/harmonogramy/") -> schedule(path.trim('/').split("/"))
                else -> file(path, query)
            } ?: text(404, "Not found: $path")
        } catch (e: Exception) {
            text(400, "Bad request: $e")
        }
        if (log) println("${exchange.requestMethod} ${exchange.requestURI} -> ${answer.code}")
        exchange.responseHeaders.add("Content-Type", answer.type)
        val head = exchange.requestMethod == "HEAD"
        exchange.sendResponseHeaders(answer.code, if (head || answer.body.isEmpty()) -1 else answer.body.size.toLong())
        if (!head) exchange.responseBody.write(answer.body)
        exchange.close()
    }

    private fun file(path: String, query: Map<String, String>): Answer? {
        val file = find(path.trim('/')) ?: find(path.trim('/') + ".json") ?: return null
        if (file.extension != "json" || query.isEmpty()) return Answer(200, type(file), file.readBytes())
        val rows = gson.fromJson(file.readText(), JsonElement::class.java)
        if (!rows.isJsonArray) return json(rows.toString())
        val objects = rows.asJsonArray.map { it.asJsonObject }
        val filters = query.filterKeys { key -> objects.any { it.has(key) } }
        return json(gson.toJson(objects.filter { row -> filters.all { (key, value) -> row[key]?.asString == value } }))
    }

    private fun export(path: String, query: Map<String, String>): Answer? {
        val exports = read(path.trim('/').removeSuffix(".php") + ".json")?.asJsonObject ?: return null
        return exports[query["type"] ?: ""]?.let { json(it.toString()) }
    }

    private fun client(insert: Boolean, body: String): Answer? {
        val request = gson.fromJson(body, JsonObject::class.java)
        val id = request["street_id"].asInt
        val uuid = request["uuid"].asString
        synchronized(streets) {
            val street = streets.map { it.asJsonObject }.firstOrNull { it["id"].asInt == id } ?: return null
            val clients = street.getAsJsonArray("clients") ?: JsonArray().also { street.add("clients", it) }
            val index = clients.indexOfFirst { it.asJsonObject["uuid"].asString == uuid }
            if (insert && index < 0) clients.add(JsonObject().apply { addProperty("uuid", uuid) })
            if (!insert && index >= 0) clients.remove(index)
            return json(street.toString())
        }
    }

    private fun schedule(parts: List<String>): Answer? {
        if (parts.size != 4) return null
        val (_, city, street, number) = parts
        val streetRow = rows("ajax/ulice.json").firstOrNull { it["pk"].asString == street && it["miasto_pk"].asString == city }
        val numberRow = rows("ajax/nr_domu.json").firstOrNull { it["pk"].asString == number && it["ulica_pk"].asString == street }
        val place = read("harmonogramy.json")?.asJsonObject?.getAsJsonObject(city) ?: return null
        val dates = place.getAsJsonObject("ulice")?.getAsJsonArray(street)
        if (streetRow == null || numberRow == null || dates == null) return null
        val rows = dates.joinToString("") {
            val item = it.asJsonObject
            "<tr><td>${escape(item["frakcja"].asString)}</td><td>${item["daty"].asJsonArray.joinToString(", ") { d -> d.asString }}</td></tr>"
        }
        val title = "${escape(streetRow["nazwa"].asString)} ${escape(numberRow["nazwa"].asString)}, ${escape(place["miasto"].asString)}"
        return Answer(200, "text/html; charset=utf-8", ("<!DOCTYPE html><html lang=\"pl\"><head><meta charset=\"utf-8\">" +
            "<title>Harmonogram odbioru odpadów</title></head><body><h1>Harmonogram odbioru odpadów</h1><h2>$title</h2>" +
            "<table><tr><th>Frakcja</th><th>Terminy</th></tr>$rows</table></body></html>").toByteArray())
    }

    private fun find(name: String): File? {
        val file = File(data, name).canonicalFile
        return file.takeIf { it.isFile && it.path.startsWith(data.canonicalPath + File.separator) }
    }

    private fun read(name: String): JsonElement? = find(name)?.let { gson.fromJson(it.readText(), JsonElement::class.java) }

    private fun rows(name: String) = read(name)?.asJsonArray?.map { it.asJsonObject } ?: emptyList()

    private fun query(raw: String): Map<String, String> = raw.split("&").filter { it.substringBefore("=").isNotEmpty() }
        .associate { URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8") }

    private fun escape(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    private fun type(file: File) = when (file.extension) {
        "json" -> "application/json; charset=utf-8"
        "png" -> "image/png"
        "mp3" -> "audio/mpeg"
        "html" -> "text/html; charset=utf-8"
        else -> "text/plain; charset=utf-8"
    }

    private fun json(body: String) = Answer(200, "application/json; charset=utf-8", body.toByteArray())

    private fun text(code: Int, body: String) = Answer(code, "text/plain; charset=utf-8", body.toByteArray())

    companion object {
        @JvmStatic
        @JvmOverloads
        fun start(data: File, port: Int = 0, log: Boolean = false) = StubServer(data.canonicalFile, port, log)
    }
}

fun main(args: Array<String>) {
    val server = StubServer.start(File(args.getOrElse(0) { "stubs/data" }), args.getOrNull(1)?.toInt() ?: 8080, true)
    println("Serving ${server.data} on ${server.url}")
}
