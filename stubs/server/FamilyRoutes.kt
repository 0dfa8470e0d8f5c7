// Stands in for the app's backend server (not available here): family members.
package server

import com.google.gson.JsonObject
import kotlin.random.Random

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
        refuseFullFamily(call.state, mainUserId)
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
    "GET /family/getRelativeDict" to Route(true) { call ->
        call.state.list("relativeDict").map { it.str("relation") }
    },
    "POST /family/updateFamily" to Route(true) { call ->
        val relation = relationOf(call.state, call.need("mainUserId"), call.need("familyUserId"))
        relation.addProperty("nickName", call.need("nickName"))
        relation.addProperty("relation", call.need("relation"))
        null
    },
    // Either side may end the link (the main user, or the member who follows them); one's own entry stays.
    "POST /family/unbind" to Route(true) { call ->
        val mainUserId = call.need("mainUserId")
        val familyUserId = call.need("familyUserId")
        if (call.user?.str("uid") !in listOf(mainUserId, familyUserId)) throw Refused(500, "not your family")
        if (mainUserId == familyUserId) throw Refused(500, "you cannot remove yourself")
        call.state.relations.remove(relationOf(call.state, mainUserId, familyUserId))
        call.state.caredMembers.remove(mainUserId, familyUserId)
        null
    },
    // Linking an account that exists: a code goes to that account's phone.
    "POST /family/sendSmsCode" to Route(true) { call ->
        val phone = call.need("phone")
        accountOf(call.state, phone)
        call.state.smsCodes[phone] = Random.nextInt(100000, 1000000).toString()
        null
    },
    "POST /family/checkSMSCode" to Route(true) { call ->
        call.state.smsCodes[call.need("phone")] == call.need("code")
    },
    "POST /family/bind" to Route(true) { call ->
        val mainUserId = call.need("mainUserId")
        val phone = call.need("phone")
        if (call.state.smsCodes[phone] != call.need("code")) throw Refused(500, "wrong verification code")
        val account = accountOf(call.state, phone)
        if (call.state.relations.any { it.str("mainUserId") == mainUserId && it.str("familyUserId") == account.str("uid") }) {
            throw Refused(500, "already in your family")
        }
        refuseFullFamily(call.state, mainUserId)
        call.state.smsCodes.remove(phone)
        call.state.relations.add(JsonObject().apply {
            addProperty("mainUserId", mainUserId)
            addProperty("familyUserId", account.str("uid"))
            addProperty("nickName", call.need("nickName"))
            addProperty("relation", call.need("relation"))
            addProperty("orders", call.state.relations.count { it.str("mainUserId") == mainUserId })
            addProperty("isFollow", 1)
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

/** A family has at most 10 entries, the main user's own included. */
fun refuseFullFamily(state: State, mainUserId: String) {
    if (state.relations.count { it.str("mainUserId") == mainUserId } >= 10) throw Refused(500, "a family has at most 10 members")
}

fun relationOf(state: State, mainUserId: String, familyUserId: String): JsonObject =
    state.relations.firstOrNull { it.str("mainUserId") == mainUserId && it.str("familyUserId") == familyUserId }
        ?: throw Refused(500, "not a family member")

/** The account (one with a password) that [phone] belongs to. */
fun accountOf(state: State, phone: String): JsonObject =
    state.users.firstOrNull { it.str("phone") == phone && it.has("password") } ?: throw Refused(500, "no account with this phone number")

/** A family entry as the app reads it (entity RelativeX): the relation, the member's profile, their watch. */
fun relativeView(state: State, relation: JsonObject): JsonObject = relation.deepCopy().apply {
    val member = state.user(relation.str("familyUserId")) ?: JsonObject()
    for (name in listOf("avatar", "birthday", "email", "phone", "sex", "userName")) {
        member[name]?.let { add(name, it) }
    }
    member["nickName"]?.let { add("userNickName", it) }
    add("fmNickName", relation["nickName"])
    state.devices.firstOrNull { it.str("familyUserId") == relation.str("familyUserId") }?.let {
        add("online", it["online"])
        add("electric", it["batteryPower"])
    }
}
