// Stands in for the app's backend server (not available here): users' messages (pre-warnings and others).
package server

val messageRoutes: Map<String, Route> = mapOf(
    // One user's messages of one group (all groups without msgGroup), newest first; fieldIndex pages
    // on: only the messages with a lower pid.
    "GET /sys/message/user/list/message" to Route(true) { call ->
        val uid = call.need("uid")
        val group = call.str("msgGroup")
        val before = call.str("fieldIndex")?.toLongOrNull()
        val pageSize = call.str("pageSize")?.toIntOrNull() ?: 20
        call.state.list("messages")
            .filter { it.str("uid") == uid && (group == null || it.str("msgGroup") == group) }
            .filter { before == null || it["pid"].asLong < before }
            .sortedByDescending { it["pid"].asLong }
            .take(pageSize)
    },
)
