// Stands in for the app's backend server (not available here): the data it keeps, in memory.
package server

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.time.LocalDate
import java.util.UUID

/**
 * What the backend knows, loaded from the seed JSON and then changed by the requests. Lists hold
 * JSON objects with the field names that go over the wire.
 */
class State(seed: String) {

    private val root = JsonParser.parseString(seed).asJsonObject

    private val tables = HashMap<String, MutableList<JsonObject>>()

    /** Accounts and family members; only accounts have a phone and password. */
    val users: MutableList<JsonObject> = list("users")

    /** One entry per family member of a main user (mainUserId, familyUserId, nickName, relation, orders, switches). */
    val relations: MutableList<JsonObject> = list("relations")

    /** Bound watches (familyUserId, imei, online, batteryPower, ...). */
    val devices: MutableList<JsonObject> = list("devices")

    /** Measurements; the seed's `daysAgo` becomes a `recordTime` relative to the day of loading. */
    val measurements: MutableList<JsonObject> = list("measurements").onEach {
        val day = LocalDate.now().minusDays(it.remove("daysAgo").asLong)
        it.addProperty("recordTime", "$day ${it.remove("time").asString}")
    }

    /** Session token -> uid. */
    val sessions: MutableMap<String, String> =
        users.filter { it.has("token") }.associateTo(HashMap()) { it["token"].asString to it["uid"].asString }

    /** Phone -> the last SMS code sent to it. */
    val smsCodes: MutableMap<String, String> = HashMap()

    /** Main user -> the family member they look at now (from careNotify). */
    val caredMembers: MutableMap<String, String> = HashMap()

    /** The last SMS code sent to [phone], for tests and runs. */
    @Synchronized
    fun smsCode(phone: String): String? = smsCodes[phone]

    fun user(uid: String?): JsonObject? = users.firstOrNull { it.str("uid") == uid }

    fun newId(): String = UUID.randomUUID().toString().replace("-", "").take(16)

    /** The seed's list [name] (empty when the seed has none), kept and changed in memory from then on. */
    fun list(name: String): MutableList<JsonObject> = tables.getOrPut(name) {
        (root[name] as? JsonArray ?: JsonArray()).mapTo(ArrayList()) { it.asJsonObject }
    }
}

/** A string field, null when absent or JSON null. */
fun JsonObject.str(name: String): String? = get(name)?.takeUnless { it.isJsonNull }?.asString
