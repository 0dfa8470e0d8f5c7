// Stands in for the app's backend server (not available here): family members.
package server

import com.google.gson.JsonObject

val familyRoutes: Map<String, Route> = mapOf(
    "GET /family/getFms" to Route(true) { call ->
        val mainUserId = call.need("mainUserId")
        call.state.relations.filter { it.str("mainUserId") == mainUserId }
            .sortedBy { it["orders"]?.asInt ?: 0 }
            .map { relativeView(call.state, it) }
    },
    // A member without an account of their own: a new user that only this family knows.
    "POST /family/addFamily" to Route(true) { call ->
        val mainUserId = call.need("mainUserId")
        val member = JsonObject().apply {
            addProperty("uid", call.state.newId())
            addProperty("nickName", call.need("nickName"))
        }
        call.state.users.add(member)
        call.state.relations.add(JsonObject().apply {
            addProperty("mainUserId", mainUserId)
            addProperty("familyUserId", member.str("uid"))
            addProperty("nickName", call.need("nickName"))
            addProperty("relation", call.need("relation"))
            addProperty("orders", call.state.relations.count { it.str("mainUserId") == mainUserId })
            addProperty("isFollow", 0)
        })
        null
    },
    // Records whom the main user looks at now; only one of their own family members.
    "POST /family/careNotify" to Route(true) { call ->
        val mainUserId = call.need("mainUserId")
        val familyUserId = call.need("familyUserId")
        if (call.state.relations.none { it.str("mainUserId") == mainUserId && it.str("familyUserId") == familyUserId }) {
            throw Refused(500, "not a family member")
        }
        call.state.caredMembers[mainUserId] = familyUserId
        null
    },
)

/** A family entry as the app reads it (entity RelativeX): the relation, the member's profile, their watch. */
fun relativeView(state: State, relation: JsonObject): JsonObject = relation.deepCopy().apply {
    val member = state.user(relation.str("familyUserId")) ?: JsonObject()
    for (name in listOf("avatar", "birthday", "email", "phone", "sex", "userName")) {
        member[name]?.let { add(name, it) }
    }
    member["nickName"]?.let { add("userNickName", it) }
    state.devices.firstOrNull { it.str("familyUserId") == relation.str("familyUserId") }?.let {
        add("online", it["online"])
        add("electric", it["batteryPower"])
    }
}
