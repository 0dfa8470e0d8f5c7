// Stands in for the app's backend server (not available here): the Me tab — profile, membership state,
// account security, feedback, followers, the user's devices, favourite articles and daily goals.
package server

import com.google.gson.JsonObject
import kotlin.random.Random

val mineRoutes: Map<String, Route> = mapOf(
    // Membership as the Me tab reads it (VipInfoEntity); "not a member" unless the user's record says otherwise.
    "GET /user/info/get/vip/info/*" to Route(true) { call ->
        val user = call.state.user(ownOrFamily(call, call.need("*"))) ?: throw Refused(500, "no such user")
        mapOf(
            "userName" to (user.str("userName") ?: ""),
            "memberState" to (user["memberState"]?.asInt ?: 0),
            "memberName" to user.str("memberName"),
            "memberExpiryDate" to user.str("memberExpiryDate"),
            "isBindingDevice" to call.state.devices.any { it.str("familyUserId") == user.str("uid") },
            "hasBindDoctor" to (user["hasBindDoctor"]?.asBoolean ?: false),
            "doctorUid" to user.str("doctorUid"),
            "doctorName" to user.str("doctorName"),
            "doctorImId" to (user["doctorImId"]?.asLong ?: 0L),
        )
    },
    // One profile field of a family member (or of oneself); the nickname is the family's name for the member.
    "POST /family/updateFmBasic" to Route(true) { call ->
        val mainUserId = call.need("mainUserId")
        if (mainUserId != call.user!!.str("uid")) throw Refused(403, "not your account")
        val familyUserId = call.need("familyUserId")
        val relation = relationOf(call.state, mainUserId, familyUserId)
        val member = call.state.user(familyUserId) ?: throw Refused(500, "no such user")
        for ((name, value) in call.params.entrySet()) {
            if (value.isJsonNull) continue
            when (name) {
                "nickName" -> {
                    relation.add(name, value)
                    if (familyUserId == mainUserId) member.add(name, value)
                }
                "userName", "sex", "birthday", "height", "weight", "m62", "avatar" -> member.add(name, value)
            }
        }
        true
    },
    // Daily goals and body measures of a user.
    "POST /user/info/updateBasic" to Route(true) { call ->
        val user = call.state.user(ownOrFamily(call, call.need("uid"))) ?: throw Refused(500, "no such user")
        for (name in listOf("sleepTarget", "stepTarget", "calorieTarget", "distanceTarget", "height", "weight", "m62")) {
            call.params[name]?.takeUnless { it.isJsonNull }?.let { user.add(name, it) }
        }
        true
    },
    "GET /user/login/accountSecurityStatus" to Route(true) { call ->
        val user = call.state.user(own(call, call.need("uid")))!!
        mapOf("setPasswordStatus" to if (user.has("password")) 1 else 0, "wxBindStatus" to if (user.has("wxOpenId")) 1 else 0)
    },
    // false when the old password is wrong.
    "POST /user/login/restPwdWithOldPwd" to Route(true) { call ->
        val user = call.state.user(own(call, call.need("uid")))!!
        val password = call.need("password")
        if (password.length !in 6..16) throw Refused(500, "the password must have 6 to 16 characters")
        if (user.str("password") != call.str("oldPassword")) return@Route false
        user.addProperty("password", password)
        true
    },
    // type 7: reset the password of the account with this phone; type 6: bind this phone to the signed-in account.
    "POST /user/login/sendResetSMS" to Route(false) { call ->
        val phone = call.need("phone")
        val owner = call.state.users.firstOrNull { it.str("phone") == phone && it.has("password") }
        when (call.str("type")) {
            "7" -> if (owner == null) throw Refused(500, "no account with this phone number")
            "6" -> if (owner != null) throw Refused(500, "this phone number is already in use")
            else -> throw Refused(400, "unknown type")
        }
        call.state.smsCodes[phone] = Random.nextInt(100000, 1000000).toString()
        true
    },
    "POST /user/login/resetPwd" to Route(false) { call ->
        val phone = call.need("phone")
        val user = accountOf(call.state, phone)
        if (call.state.smsCodes[phone] != call.need("verifyCode")) throw Refused(500, "wrong verification code")
        val password = call.need("password")
        if (password.length !in 6..16) throw Refused(500, "the password must have 6 to 16 characters")
        call.state.smsCodes.remove(phone)
        user.addProperty("password", password)
        true
    },
    "POST /user/login/sendMailCode" to Route(false) { call ->
        call.state.smsCodes[call.need("email")] = Random.nextInt(100000, 1000000).toString()
        true
    },
    // Binds a new phone number or e-mail address to the signed-in account with the code sent to it.
    "POST /user/login/resetPhoneorEmail" to Route(true) { call ->
        val user = call.state.user(own(call, call.need("uid")))!!
        val field = if (call.str("phone") != null) "phone" else "email"
        val value = call.need(field)
        if (call.state.smsCodes[value] == null || call.state.smsCodes[value] != call.need("code")) {
            throw Refused(500, "wrong verification code")
        }
        if (call.state.users.any { it !== user && it.str(field) == value && it.has("password") }) {
            throw Refused(500, "already in use by another account")
        }
        call.state.smsCodes.remove(value)
        user.addProperty(field, value)
        true
    },
    // The account can no longer sign in; its sessions end.
    "POST /user/login/closeAccount" to Route(true) { call ->
        val uid = own(call, call.need("userId"))
        call.state.user(uid)!!.remove("password")
        call.state.sessions.values.removeAll { it == uid }
        true
    },
    "POST /client/suggest/" to Route(true) { call ->
        call.state.list("feedback").add(JsonObject().apply {
            addProperty("uid", call.user!!.str("uid"))
            addProperty("content", call.need("content"))
            addProperty("pictures", call.str("pictures"))
            addProperty("time", System.currentTimeMillis())
        })
        true
    },
    // The accounts that have this user in their family.
    "GET /family/selectMainUserList" to Route(true) { call ->
        val uid = own(call, call.need("uid"))
        call.state.relations.filter { it.str("familyUserId") == uid && it.str("mainUserId") != uid }.map { relation ->
            val main = call.state.user(relation.str("mainUserId")) ?: JsonObject()
            JsonObject().apply {
                for (name in listOf("avatar", "userName", "nickName", "phone", "email", "sex")) main[name]?.let { add(name, it) }
                addProperty("mainUserId", relation.str("mainUserId"))
                addProperty("familyUserId", uid)
                addProperty("relation", relation.str("relation"))
                addProperty("createTime", relation.str("createTime") ?: "2026-01-01 00:00:00")
            }
        }
    },
    // The watches of the user's family, their 4G monitors and glucometers, and devices kept in the list but not bound.
    // A family member's uid (the ECG screen asks for the member it shows) gives that member's devices; a watch's product is its model's.
    "GET /user/device/getUserMatch" to Route(true) { call ->
        val family = familyOf(call, ownOrFamily(call, call.need("uid")))
        val watches = call.state.devices.filter { it.str("familyUserId") in family }.map {
            val model = call.state.list("watchStock").firstOrNull { m -> m.str("imei") == it.str("imei") }
            mapOf("imei" to it.str("imei"), "name" to it.str("name"), "product" to (model?.str("product") ?: it.str("product")), "type" to "watch",
                "online" to (it["online"]?.asInt ?: 0), "state" to 1, "batteryPower" to (it.str("batteryPower")?.toIntOrNull() ?: 0))
        }
        val monitors = call.state.list("bioDevices").filter { it.str("uid") in family }.map {
            mapOf("imei" to it.str("imei"), "name" to it.str("type"), "type" to it.str("type"), "state" to 1, "batteryPower" to 0)
        }
        watches + monitors + call.state.list("userDevices").filter { it.str("uid") == family.first() }
    },
    // Device models to add, "1" watches and "2" other devices.
    "GET /client/device/categorylist" to Route(true) { call ->
        val models = call.state.list("platformDevices").map { model ->
            model.deepCopy().apply { if (!has("deviceName")) add("deviceName", model["name"]) }
        }
        mapOf("1" to models.filter { it.str("type") == "watch" }, "2" to models.filter { it.str("type") != "watch" })
    },
    // Removes a device that is not bound from the list; a bound one must be unbound first.
    "DELETE /user/device/delMatch" to Route(true) { call ->
        val uid = own(call, call.need("uid"))
        val imei = call.str("imei")
        val mac = call.str("mac")
        if (imei != null && (call.state.devices.any { it.str("imei") == imei } || call.state.list("bioDevices").any { it.str("imei") == imei })) {
            throw Refused(500, "unbind the device before deleting it")
        }
        val removed = call.state.list("userDevices").removeIf {
            it.str("uid") == uid && ((imei != null && it.str("imei") == imei) || (mac != null && it.str("mac") == mac))
        }
        if (!removed) throw Refused(500, "no such device")
        true
    },
    "GET /favoriteArticles/favoriteArticlesList" to Route(true) { call ->
        val uid = own(call, call.need("uid"))
        val size = call.str("pageSize")?.toIntOrNull() ?: 30
        val page = call.str("pageNum")?.toIntOrNull() ?: 1
        call.state.list("favoriteArticles").filter { it.str("uid") == uid && it["status"]?.asInt == 1 }
            .drop((page - 1) * size).take(size)
    },
    // status 2 removes the article from the user's favourites, 1 adds it back.
    "POST /favoriteArticles/updateFavoriteStatus" to Route(true) { call ->
        val uid = own(call, call.need("uid"))
        val favourite = call.state.list("favoriteArticles")
            .firstOrNull { it.str("uid") == uid && it.str("duid") == call.need("findArticleDuid") } ?: return@Route false
        favourite.addProperty("status", call.need("status").toInt())
        true
    },
)

/** [uid] when it is the signed-in user; refused otherwise. */
private fun own(call: Call, uid: String): String =
    uid.takeIf { it == call.user!!.str("uid") } ?: throw Refused(403, "not your account")

/** [uid] when it is the signed-in user or one of their family members; refused otherwise. */
private fun ownOrFamily(call: Call, uid: String): String = uid.takeIf { uid in familyOf(call, call.user!!.str("uid")!!) }
    ?: throw Refused(403, "not a member of your family")

/** [uid] first, then the members of their family. */
private fun familyOf(call: Call, uid: String): List<String> =
    listOf(uid) + call.state.relations.filter { it.str("mainUserId") == uid && it.str("familyUserId") != uid }.mapNotNull { it.str("familyUserId") }
