// Stands in for the app's backend server (not available here): the table of its routes.
package server

import com.google.gson.JsonObject

/** One request as a handler sees it: decrypted parameters and the signed-in user, if any. */
class Call(val params: JsonObject, val token: String?, val user: JsonObject?, val state: State) {

    fun str(name: String): String? = params.str(name)

    /** A parameter the request must carry; its absence refuses the request. */
    fun need(name: String): String = str(name)?.takeIf { it.isNotEmpty() } ?: throw Refused(400, "$name is required")
}

/** Thrown by a handler to answer with an envelope code other than 200. */
class Refused(val code: Int, message: String) : RuntimeException(message)

/** Answered as the envelope's `msg` (with `data` null), for the values the app reads from msg. */
class Msg(val text: String)

/** A handler answers the envelope's `data` (anything Gson can write, or null). */
class Route(val signedIn: Boolean, val handle: (Call) -> Any?)

/** Every route, keyed by "METHOD /path" relative to the base URL. Each area adds its own map. */
val routes: Map<String, Route> = userRoutes + familyRoutes + dataRoutes + bloodPressureRoutes + healthDocRoutes + bindRoutes + messageRoutes + fenceRoutes + deviceRoutes + sugarRoutes + fseriesRoutes + homeRoutes + heartRoutes + mineRoutes + sleepRoutes + launchRoutes
