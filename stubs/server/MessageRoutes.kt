// Stands in for the app's backend server (not available here): users' messages (pre-warnings and others).
package server

import com.google.gson.JsonObject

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
    // The user's message groups: the latest message of each and how many are unread.
    "GET /sys/message/msgList" to Route(true) { call ->
        val uid = ownAccount(call)
        call.state.list("messages").filter { it.str("uid") == uid }.groupBy { it.str("msgGroup")!!.toInt() }.toSortedMap()
            .map { (group, list) ->
                val latest = list.maxByOrNull { it["pid"].asLong }!!
                JsonObject().apply {
                    addProperty("msgGroup", group)
                    addProperty("msgTime", latest.str("createTime")?.let { "$it:00" })
                    addProperty("latestContent", latest.str("content"))
                    addProperty("unreadCount", list.count { it["readState"].asInt == 0 })
                }
            }
    },
    // Reads every message of one group of the user.
    "GET /sys/message/app/clearMessage" to Route(true) { call ->
        val uid = ownAccount(call)
        val group = call.need("msgGroup")
        call.state.list("messages").filter { it.str("uid") == uid && it.str("msgGroup") == group }
            .forEach { it.addProperty("readState", 1) }
        true
    },
    // Reads the user's messages whose duid is in the posted array.
    "POST /sys/message/app/read/batch" to Route(true) { call ->
        val duids = duids(call)
        call.state.list("messages").filter { it.str("uid") == call.user!!.str("uid") && it.str("duid") in duids }
            .forEach { it.addProperty("readState", 1) }
        null
    },
    // Deletes the user's messages whose duid is in the posted array.
    "POST /sys/message/app/del/batch" to Route(true) { call ->
        val duids = duids(call)
        call.state.list("messages").removeIf { it.str("uid") == call.user!!.str("uid") && it.str("duid") in duids }
        null
    },
    // Deletes all the user's messages.
    "GET /sys/message/app/del/user/msg" to Route(true) { call ->
        val uid = ownAccount(call)
        call.state.list("messages").removeIf { it.str("uid") == uid }
        null
    },
    // The numbers a pre-warning offers to call: emergency, then the SOS numbers set for the user's family members.
    "GET /sys/message/warnPhoneList" to Route(true) { call ->
        val uid = ownAccount(call)
        val members = call.state.relations.filter { it.str("mainUserId") == uid }
        listOf(JsonObject().apply { addProperty("remarks", "Emergency"); addProperty("phone", "120") }) +
            members.flatMap { member ->
                call.state.list("userConfigs").filter { it.str("uid") == member.str("familyUserId") }
                    .flatMap { it.str("sos").orEmpty().split(",").filter(String::isNotBlank) }
                    .map { JsonObject().apply { addProperty("remarks", member.str("nickName")); addProperty("phone", it) } }
            }
    },
)

/** The uid parameter, which must be the signed-in user's own. */
private fun ownAccount(call: Call): String =
    call.need("uid").also { if (it != call.user!!.str("uid")) throw Refused(403, "not your account") }

/** The duids of a posted JSON array (parameter "items"). */
private fun duids(call: Call): List<String> =
    call.params["items"]?.asJsonArray?.map { it.asString } ?: throw Refused(400, "a list of duids is required")
