// Stands in for the app's backend server (not available here): the watch page (its wearer, replacing and
// unbinding the watch) and the commands sent to watches.
package server

import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

private val stamp = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

val deviceRoutes: Map<String, Route> = mapOf(
    // The watch's last report: its position and time, battery, and the SOS/contact numbers of its wearer.
    "GET /device/getByUuid" to Route(true) { call ->
        val device = watchByImei(call.state, call.need("uuid"))
        val config = userConfig(call.state, device.str("familyUserId")!!)
        JsonObject().apply {
            addProperty("imei", device.str("imei"))
            addProperty("deviceModelDuid", device.str("duid"))
            addProperty("protocolMode", 0)
            addProperty("state", 1)
            add("online", device["online"])
            addProperty("electric", device.str("batteryPower")?.toIntOrNull() ?: 0)
            for (name in listOf("lat", "lon", "updateTime")) device[name]?.let { add(name, it) }
            for (name in listOf("phl", "sos")) config[name]?.let { add(name, it) }
        }
    },
    // A command for a watch (MF2: userConfig + sendBody; F-series: cmd + params; MF3: dataJson). It is
    // recorded; the setting it changes is stored for the wearer; a locate command makes the watch report.
    "POST /device/send/command" to Route(true) { call ->
        val imei = call.need("imei")
        val device = watchByImei(call.state, imei)
        val owner = device.str("familyUserId")!!
        if (owner != call.user!!.str("uid")) relationOf(call.state, call.user.str("uid")!!, owner)
        val sendBody = call.params["sendBody"]?.asJsonObject
        val cmd = sendBody?.str("cmd") ?: call.str("cmd") ?: call.params["dataJson"]?.asJsonObject?.str("type")
        if (cmd.isNullOrEmpty()) throw Refused(400, "cmd is required")
        call.state.list("deviceCommands").add(JsonObject().apply {
            addProperty("imei", imei)
            addProperty("cmd", cmd)
            addProperty("factory", sendBody?.str("factory") ?: call.str("factory"))
            addProperty("uid", call.user.str("uid"))
            add("body", call.params.deepCopy())
            addProperty("time", LocalDateTime.now().format(stamp))
        })
        call.params["userConfig"]?.asJsonObject?.let { settings ->
            val config = userConfig(call.state, owner)
            // A list setting (the address book) is kept as its JSON text, as the app reads it back.
            for ((name, value) in settings.entrySet()) if (name != "imei" && name != "null") {
                config.add(name, if (value.isJsonArray || value.isJsonObject) JsonPrimitive(value.toString()) else value)
            }
        }
        // The watch answers a locate command with a fix within the second.
        if (cmd == "BP50" || cmd == "BP16") device.addProperty("updateTime", LocalDateTime.now().plusSeconds(1).format(stamp))
        null
    },
    // Replaces your own watch: the old one is unbound, the new one bound to you.
    "POST /user/device/changeMatch" to Route(true) { call ->
        replaceWatch(call, call.need("uid"))
    },
    // Replaces a family member's watch with the code sent to the member's phone.
    "POST /user/device/removeMatchForFamily" to Route(true) { call ->
        val uid = call.need("uid")
        relationOf(call.state, call.user!!.str("uid")!!, uid)
        checkCode(call)
        replaceWatch(call, uid)
    },
    // Unbinds a family member's watch with the code sent to the member's phone.
    "DELETE /user/device/removeMatchForFamily" to Route(true) { call ->
        val uid = call.need("uid")
        relationOf(call.state, call.user!!.str("uid")!!, uid)
        checkCode(call)
        call.state.devices.remove(boundWatch(call.state, uid, call.need("imei")))
        true
    },
    // Unbinds your own watch; other devices (4G monitors) go to their own route.
    "DELETE /user/device/removeMatch" to Route(true) { call ->
        val imei = call.need("imei")
        if (call.state.devices.none { it.str("imei") == imei }) {
            return@Route bloodPressureRoutes.getValue("DELETE /user/device/removeMatch").handle(call)
        }
        val uid = call.need("uid")
        if (uid != call.user!!.str("uid")) throw Refused(500, "not your watch")
        call.state.devices.remove(boundWatch(call.state, uid, imei))
        null
    },
    // A code to the phone of the member whose watch is unbound or replaced.
    "POST /family/sendSmsCode/unbind" to Route(true) { call ->
        val userId = call.need("userId")
        relationOf(call.state, call.user!!.str("uid")!!, userId)
        val phone = call.need("phone")
        if (call.state.user(userId)?.str("phone") != phone) throw Refused(500, "this is not the wearer's phone")
        call.state.smsCodes[phone] = kotlin.random.Random.nextInt(100000, 1000000).toString()
        true
    },
    // The alert switches of a family member, kept on the main user's relation to them.
    "POST /family/updateFmRelation" to Route(true) { call ->
        val relation = relationOf(call.state, call.need("mainUserId"), call.need("familyUserId"))
        for ((name, value) in call.params.entrySet()) if (name.endsWith("Switch")) relation.add(name, value)
        true
    },
)

/** The bound watch with [imei]. */
private fun watchByImei(state: State, imei: String): JsonObject =
    state.devices.firstOrNull { it.str("imei") == imei } ?: throw Refused(500, "no bound watch with this IMEI")

/** [uid]'s watch with [imei]. */
private fun boundWatch(state: State, uid: String, imei: String): JsonObject =
    state.devices.firstOrNull { it.str("imei") == imei && it.str("familyUserId") == uid }
        ?: throw Refused(500, "this watch is not bound to this user")

/** The settings of [uid] (the list the bind routes keep), made empty on first use. */
private fun userConfig(state: State, uid: String): JsonObject =
    state.list("userConfigs").firstOrNull { it.str("uid") == uid }
        ?: JsonObject().apply { addProperty("uid", uid); addProperty("sos", "") }.also { state.list("userConfigs").add(it) }

/** The request's code must be the last one sent to its phone; it is used up. */
private fun checkCode(call: Call) {
    val phone = call.need("phone")
    if (call.state.smsCodes[phone] == null || call.state.smsCodes[phone] != call.need("code")) {
        throw Refused(500, "wrong verification code")
    }
    call.state.smsCodes.remove(phone)
}

/** Moves [uid]'s binding from "imei" to "newImei", a watch in stock that nobody has bound. */
private fun replaceWatch(call: Call, uid: String): Boolean {
    val old = boundWatch(call.state, uid, call.need("imei"))
    addWatch(call, uid, call.need("newImei"))
    call.state.devices.remove(old)
    return true
}
