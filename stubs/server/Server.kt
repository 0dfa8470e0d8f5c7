// Stands in for the app's backend server (not available here): the HTTP side, on the JDK's own server.
package server

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.mellabex.health.network.HttpKit
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress

/**
 * Speaks the app's protocol on 127.0.0.1: GET parameters are the whole query string
 * `HttpKit.encrypt("k=v&k2=v2")`, other bodies `HttpKit.encrypt(json)`; every answer is the envelope
 * `{code, msg, data}`, encrypted unless the request has the header `decrypt: 0`. Routes that need
 * sign-in answer 401 when the `token` header is missing or unknown.
 */
class Server(seed: String = Server::class.java.getResource("/server/seed.json")!!.readText()) {

    /** Everything the server knows; tests read and change it. */
    val state = State(seed)

    /** The files served under /download, by name (the upgrade packages); tests read them. */
    val downloads = HashMap<String, ByteArray>()

    private val gson = Gson()
    private var http: HttpServer? = null

    /** Starts on a free port and returns the base URL the app's request paths are relative to. */
    fun start(): String {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext(CONTEXT) { exchange ->
            try {
                answer(exchange)
            } finally {
                exchange.close()
            }
        }
        server.createContext(DOWNLOAD) { exchange ->
            try {
                val file = downloads[exchange.requestURI.path.removePrefix("$DOWNLOAD/")]
                exchange.sendResponseHeaders(if (file == null) 404 else 200, file?.size?.toLong() ?: -1)
                file?.let { exchange.responseBody.write(it) }
            } finally {
                exchange.close()
            }
        }
        server.start()
        http = server
        val host = "http://127.0.0.1:${server.address.port}"
        serveUpgrades(host)
        return "$host$CONTEXT"
    }

    /** Points each upgrade entry's downloadUrl at this server, which serves a file under that name. */
    private fun serveUpgrades(host: String) = synchronized(state) {
        for (entry in state.list("appConfigs")) {
            val value = runCatching { JsonParser.parseString(entry.str("value")).asJsonObject }.getOrNull() ?: continue
            val name = value.str("downloadUrl")?.substringAfterLast('/') ?: continue
            // A small placeholder, not a real package: the app only downloads it whole and hands it to the installer.
            downloads[name] = "placeholder for the upgrade package $name\n".repeat(1024).toByteArray()
            value.addProperty("downloadUrl", "$host$DOWNLOAD/$name")
            entry.addProperty("value", value.toString())
        }
    }

    fun stop() {
        http?.stop(0)
        http = null
    }

    private fun answer(exchange: HttpExchange) {
        val path = exchange.requestURI.path.removePrefix(CONTEXT)
        val key = "${exchange.requestMethod} $path"
        // A route ending in "/*" takes the last path segment as its parameter "*".
        val exact = routes[key]
        val route = exact ?: routes["${key.substringBeforeLast('/')}/*"]
        if (route == null) {
            exchange.sendResponseHeaders(404, -1)
            return
        }
        val envelope = JsonObject()
        try {
            val data = synchronized(state) {
                val token = exchange.requestHeaders.getFirst("token")
                val user = token?.let { state.sessions[it] }?.let { state.user(it) }
                if (route.signedIn && user == null) throw Refused(401, "session expired, please sign in again")
                val params = params(exchange).apply { if (exact == null) addProperty("*", path.substringAfterLast('/')) }
                route.handle(Call(params, token, user, state))
            }
            envelope.addProperty("code", 200)
            envelope.addProperty("msg", (data as? Msg)?.text ?: "ok")
            envelope.add("data", gson.toJsonTree(if (data is Msg) null else data))
        } catch (e: Refused) {
            envelope.addProperty("code", e.code)
            envelope.addProperty("msg", e.message)
        } catch (e: RuntimeException) {
            envelope.addProperty("code", 500)
            envelope.addProperty("msg", e.toString())
        }
        val text = gson.toJson(envelope)
        val bytes = (if (exchange.requestHeaders.getFirst("decrypt") == "0") text else HttpKit.encrypt(text))
            .toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=UTF-8")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    /** The decrypted parameters: "k=v&k2=v2" from a GET's query, the JSON of any other body. */
    private fun params(exchange: HttpExchange): JsonObject {
        if (exchange.requestMethod == "GET") {
            val query = exchange.requestURI.query ?: return JsonObject()
            return JsonObject().apply {
                for (pair in HttpKit.decrypt(query).split("&")) {
                    addProperty(pair.substringBefore("="), pair.substringAfter("=", ""))
                }
            }
        }
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        if (body.isEmpty()) return JsonObject()
        // The app's plain RxHttp calls (header decrypt: 0) send plain JSON; an array comes as parameter "items".
        val plain = exchange.requestHeaders.getFirst("decrypt") == "0"
        val json = JsonParser.parseString(if (plain) body else HttpKit.decrypt(body))
        return if (json.isJsonArray) JsonObject().apply { add("items", json) } else json.asJsonObject
    }

    private companion object {
        const val CONTEXT = "/admin"
        const val DOWNLOAD = "/download"
    }
}
