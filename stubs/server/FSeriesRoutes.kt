// Stands in for the app's backend server (not available here): what the MF3 and F-series (L18) watches do with
// their commands, and the F-series event memos.
package server

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/*
 * The watch reports back what a command changes: settings show in later reads of the wearer's /user/config/query,
 * the address book and SOS numbers (config phl, sos) and a fresh fix (device updateTime) in /device/getByUuid.
 * Memos are kept in the list "memos" ({duid, createUserUid, imei, content, cron, state}).
 */

private val reportTime = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

/** A report the watch makes now; its time is written to the second, so it is rounded up to stay after the command. */
private fun reportNow(): String =
    Instant.ofEpochMilli((System.currentTimeMillis() / 1000 + 1) * 1000).atZone(ZoneId.systemDefault()).format(reportTime)

/** F-series commands: what each one sets in the wearer's config, from its params. */
private val fSeriesSettings: Map<String, (List<String>) -> Map<String, Any>> = mapOf(
    "BP85" to { p -> mapOf("remind2" to p.joinToString(",")) },
    "BP34" to { p -> mapOf("location" to p[1].toInt(), "gpsswitch" to p[2].toInt()) },
    "BP86" to { p -> mapOf("bldstart" to if (p[0] == "1") p[1].toInt() * 60 else 0) },
    "BP87" to { p -> mapOf("wdstart" to if (p[0] == "1") p[1].toInt() * 60 else 0) },
    "BP60" to { p -> mapOf("rristart" to p[1].toInt()) },
    "BP96" to { p -> mapOf("sleepSwitch" to p[0], "sleepTimeStart" to p[1].substringBefore("@"), "sleepTimeEnd" to p[1].substringAfter("@")) },
    "BP84" to { p -> mapOf("white" to p[0].toInt()) },
    "BP76" to { p -> mapOf("fallDown" to p[0].toInt()) },
    "BP77" to { p -> mapOf("fallSensitive" to p[0].toInt()) },
)

/** MF3 measuring frequencies (minutes) and the config field that keeps each one (seconds). */
private val mf3Frequencies = mapOf("upHeartRate" to "hrtstart", "upBO" to "oxstart", "upBodyTemperature" to "wdstart")

private fun JsonObject.put(name: String, value: Any) = when (value) {
    is Number -> addProperty(name, value)
    is JsonElement -> add(name, value)
    else -> addProperty(name, value.toString())
}

/** The settings of the wearer of [device], made empty on first use. */
private fun wearerConfig(state: State, device: JsonObject): JsonObject {
    val uid = device.str("familyUserId")
    return state.list("userConfigs").firstOrNull { it.str("uid") == uid }
        ?: JsonObject().apply { addProperty("uid", uid); addProperty("sos", "") }.also { state.list("userConfigs").add(it) }
}

/** An F-series command: [p] its params. */
private fun fSeriesCommand(state: State, device: JsonObject, cmd: String, p: List<String>) {
    fSeriesSettings[cmd]?.let { set -> for ((name, value) in set(p)) wearerConfig(state, device).put(name, value) }
    when (cmd) {
        "BP12" -> wearerConfig(state, device).addProperty("sos", p.joinToString(","))
        // Slots "unicodeName|phone"; the watch reports its book as "phone,unicodeName" pairs.
        "BP14" -> wearerConfig(state, device).addProperty("phl", p.filter { it.isNotEmpty() }
            .joinToString(",") { "${it.substringAfter("|")},${it.substringBefore("|")}" })
        // Locate now: the watch reports a fresh fix of where it is (its time rounded up, see reportNow).
        "BP16" -> device.addProperty("updateTime", reportNow())
        "BP31" -> device.addProperty("online", 0)
    }
}

/** An MF3 command: {type, data: {configs | intervalTime}}. */
private fun mf3Command(state: State, device: JsonObject, dataJson: JsonObject) {
    val data = dataJson.getAsJsonObject("data")
    val config = wearerConfig(state, device)
    when (dataJson.str("type")) {
        "locationInterval" -> config.addProperty("location", data["intervalTime"].asInt)
        "deviceMeasuringFrequency" -> for ((name, value) in data.getAsJsonObject("configs").entrySet()) {
            mf3Frequencies[name]?.let { config.addProperty(it, value.asJsonObject["interval"].asInt * 60) }
        }
        else -> for ((name, value) in data.getAsJsonObject("configs").entrySet()) config.add(name, value)
    }
}

val fseriesRoutes: Map<String, Route> = mapOf(
    // The watch page's command route (DeviceRoutes.kt) records the command; the F-series and MF3 watches then
    // report what it changed, and the command is acknowledged (data true: the MF3 and F-series services read it).
    "POST /device/send/command" to Route(true) { call ->
        deviceRoutes.getValue("POST /device/send/command").handle(call)
        val device = call.state.devices.first { it.str("imei") == call.str("imei") }
        when {
            call.params.has("cmd") ->
                fSeriesCommand(call.state, device, call.need("cmd"), (call.params["params"] as? JsonArray)?.map { it.asString } ?: emptyList())
            call.params.has("dataJson") -> mf3Command(call.state, device, call.params.getAsJsonObject("dataJson"))
        }
        true
    },
    "GET /memoria/book/user" to Route(true) { call ->
        val uid = call.need("uid")
        call.state.list("memos").filter { it.str("createUserUid") == uid }
    },
    // A new memo, switched on; a watch keeps at most 3.
    "POST /memoria/book/" to Route(true) { call ->
        val uid = call.need("uid")
        if (call.state.list("memos").count { it.str("createUserUid") == uid } >= 3) throw Refused(500, "at most 3 memos")
        call.state.list("memos").add(JsonObject().apply {
            addProperty("duid", call.state.newId())
            addProperty("createUserUid", uid)
            addProperty("imei", call.str("imei"))
            addProperty("content", call.need("content"))
            addProperty("cron", call.need("cron"))
            addProperty("state", 1)
        })
        null
    },
    "POST /memoria/book/*" to Route(true) { call ->
        ownMemo(call, call.need("*")).apply {
            addProperty("content", call.need("content"))
            addProperty("cron", call.need("cron"))
            call.str("imei")?.let { addProperty("imei", it) }
        }
        null
    },
    "GET /memoria/book/switch/*" to Route(true) { call ->
        ownMemo(call, call.need("*")).addProperty("state", call.need("state").toInt())
        null
    },
    // Sent unencrypted: a JSON array of memo ids.
    "DELETE /memoria/book/list" to Route(true) { call ->
        val ids = call.params.getAsJsonArray("items")?.map { it.asString } ?: throw Refused(400, "no memo ids")
        ids.forEach { ownMemo(call, it) }
        call.state.list("memos").removeIf { it.str("duid") in ids }
        null
    },
)

/** The memo [duid] of the signed-in user. */
private fun ownMemo(call: Call, duid: String): JsonObject =
    call.state.list("memos").firstOrNull { it.str("duid") == duid && it.str("createUserUid") == call.user?.str("uid") }
        ?: throw Refused(500, "no such memo")
