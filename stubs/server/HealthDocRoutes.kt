// Stands in for the app's backend server (not available here): health records, check-up reports,
// the object storage for uploaded pictures, and binding a health-steward doctor.
package server

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.util.UUID

val healthDocRoutes: Map<String, Route> = mapOf(
    // Catalogues: diseases and surgeries to pick from.
    "GET /health/archives/selectDiseasePage" to Route(true) { call ->
        call.state.list("diseases").take(call.str("pageSize")?.toIntOrNull() ?: 10)
    },
    "GET /health/archives/selectOperationPage" to Route(true) { call ->
        call.state.list("operations").take(call.str("pageSize")?.toIntOrNull() ?: 10)
    },
    // Past (type 0) or family (type 1) disease history of one member.
    "GET /health/archives/disease/history" to Route(true) { call ->
        val member = member(call, call.need("familyUserId"))
        val type = call.str("type") ?: "0"
        val saved = call.state.list("diseaseHistory").filter { it.str("familyUserId") == member && it.str("type") == type }
        JsonObject().apply {
            add("diseases", array(saved.filter { it.str("diseaseDuid") != null }))
            add("otherDiseases", array(saved.filter { it.str("diseaseDuid") == null }))
        }
    },
    // Replaces the member's history of that type: picked entries name the catalogue duid, typed ones their name.
    "POST /health/archives/disease/history/add" to Route(true) { call ->
        val member = member(call, call.need("familyUserId"))
        val type = call.str("type") ?: "0"
        val history = call.state.list("diseaseHistory")
        history.removeAll { it.str("familyUserId") == member && it.str("type") == type }
        fun add(entry: JsonObject, duid: String?) = history.add(JsonObject().apply {
            addProperty("familyUserId", member)
            addProperty("type", type)
            addProperty("disease", duid?.let { catalogueName(call.state.list("diseases"), it) } ?: entry.str("disease"))
            addProperty("diseaseDate", entry.str("diseaseDate"))
            addProperty("diseaseDuid", duid)
        })
        objects(call.params["diseaseDuids"]).forEach { add(it, it.str("diseaseDuid")) }
        objects(call.params["otherDiseases"]).forEach { add(it, null) }
        true
    },
    "GET /health/archives/operation/history" to Route(true) { call ->
        val member = member(call, call.need("familyUserId"))
        val saved = call.state.list("operationHistory").filter { it.str("familyUserId") == member }
        JsonObject().apply {
            add("operations", array(saved.filter { it.str("operationDuid") != null }))
            add("otherOperations", array(saved.filter { it.str("operationDuid") == null }))
        }
    },
    "POST /health/archives/operation/history/add" to Route(true) { call ->
        val member = member(call, call.need("familyUserId"))
        val history = call.state.list("operationHistory")
        history.removeAll { it.str("familyUserId") == member }
        fun add(entry: JsonObject, duid: String?) = history.add(JsonObject().apply {
            addProperty("familyUserId", member)
            addProperty("operation", duid?.let { catalogueName(call.state.list("operations"), it) } ?: entry.str("operation"))
            addProperty("operationDate", entry.str("operationDate"))
            addProperty("operationDuid", duid)
        })
        objects(call.params["operationDuids"]).forEach { add(it, it.str("operationDuid")) }
        objects(call.params["otherOperations"]).forEach { add(it, null) }
        true
    },
    // Allergies (type 0), medicines (type 4) and the other record kinds, one list per member and type.
    "GET /health/archives/queryUserRecords" to Route(true) { call ->
        val member = member(call, call.need("uid"))
        val type = call.need("type")
        call.state.list("userRecords").filter { it.str("userUid") == member && it.str("type") == type }
    },
    "POST /health/archives/addUserRecord" to Route(true) { call ->
        val member = member(call, call.need("userUid"))
        val types = (call.params["types"] as? JsonArray)?.map { it.asString } ?: throw Refused(400, "types is required")
        val records = call.state.list("userRecords")
        records.removeAll { it.str("userUid") == member && it.str("type") in types }
        objects(call.params["userRecordsBody"]).filter { it.str("type") in types }.forEach {
            records.add(it.deepCopy().apply { addProperty("userUid", member) })
        }
        true
    },
    // Check-up reports of one member, newest first, with the experts' interpretations.
    "GET /check/report/page" to Route(true) { call ->
        val member = member(call, call.need("uid"))
        val size = call.str("pageSize")?.toIntOrNull() ?: 10
        val page = call.str("pageNum")?.toIntOrNull() ?: 1
        val all = call.state.list("reports").filter { it.str("uid") == member }.sortedByDescending { it.str("uploadTime") }
        JsonObject().apply {
            addProperty("current", page)
            addProperty("hitCount", false)
            addProperty("pages", (all.size + size - 1) / size)
            addProperty("total", all.size)
            add("records", array(all.drop((page - 1) * size).take(size).map(::reportView)))
        }
    },
    // One report by its duid, the last path segment (the server hands it over as the parameter "*").
    "GET /check/report/*" to Route(true) { call ->
        val report = call.state.list("reports").firstOrNull { it.str("duid") == call.need("*") }
            ?: throw Refused(404, "no such report")
        member(call, report.str("uid")!!)
        reportView(report)
    },
    "POST /check/report/upload" to Route(true) { call ->
        val member = member(call, call.need("uid"))
        val pictures = call.need("pictures")
        call.state.list("reports").add(JsonObject().apply {
            addProperty("duid", call.state.newId())
            addProperty("uid", member)
            addProperty("pictures", pictures)
            addProperty("remarks", call.str("remarks"))
            addProperty("uploadTime", call.need("uploadTime"))
            add("explainList", JsonArray())
        })
        true
    },
    // Object storage: a write token, then the pictures themselves (Base64), kept under their key.
    "GET /tool/aliyun/getSTSToken" to Route(true) { call ->
        JsonObject().apply {
            // Tokens issued here carry no access key secret and no expiry, unlike Alibaba Cloud
            // STS credentials, which always come with a secret and an expiration time.
            addProperty("accessKeyId", "STS.${call.state.newId()}")
            addProperty("securityToken", UUID.randomUUID().toString())
            addProperty("bucket", "app-bucket")
            addProperty("uid", call.user!!.str("uid"))
        }.also { call.state.list("stsTokens").add(it) }.deepCopy().apply { remove("uid") }
    },
    "POST /oss/putObject" to Route(true) { call ->
        val token = call.state.list("stsTokens").firstOrNull {
            // The upload is accepted on a matching security token and signed-in user alone, with
            // no request signature or token age checked, unlike Alibaba Cloud OSS, which verifies
            // the signature made with the STS secret and rejects expired tokens.
            it.str("securityToken") == call.str("securityToken") && it.str("uid") == call.user!!.str("uid")
        } ?: throw Refused(403, "invalid security token")
        val key = call.need("key")
        val objects = call.state.list("ossObjects")
        objects.removeAll { it.str("key") == key }
        objects.add(JsonObject().apply {
            addProperty("bucket", token.str("bucket"))
            addProperty("key", key)
            addProperty("content", call.need("content"))
        })
        key
    },
    "GET /oss/getObject" to Route(false) { call ->
        val key = call.need("key").removePrefix(STORAGE_URL)
        call.state.list("ossObjects").firstOrNull { it.str("key") == key } ?: throw Refused(404, "no such object")
    },
    // A health-steward doctor for a member: by the duid of a scanned doctor code, or the default one.
    "GET /doctor/bind" to Route(true) { call ->
        val user = call.user!!
        if (call.need("uid") != user.str("uid")) throw Refused(403, "not your account")
        val doctors = call.state.list("doctors")
        val doctor = call.str("duid")?.let { duid -> doctors.firstOrNull { it.str("duid") == duid } } ?: doctors.firstOrNull()
        if (user["memberState"]?.asInt != 1 || doctor == null || (call.str("duid") != null && doctor.str("duid") != call.str("duid"))) {
            return@Route false
        }
        user.addProperty("hasBindDoctor", true)
        user.addProperty("doctorUid", doctor.str("duid"))
        user.addProperty("doctorName", doctor.str("name"))
        user.addProperty("doctorImId", doctor["imId"]?.asLong ?: 0)
        true
    },
)

/** The host the app puts in front of an uploaded object's key. */
const val STORAGE_URL = "https://storage.example/"

/** [uid] when it is the signed-in user or one of their family members; refused otherwise. */
private fun member(call: Call, uid: String): String {
    val me = call.user!!.str("uid")
    if (uid != me && call.state.relations.none { it.str("mainUserId") == me && it.str("familyUserId") == uid }) {
        throw Refused(403, "not a member of your family")
    }
    return uid
}

private fun catalogueName(catalogue: List<JsonObject>, duid: String): String? =
    catalogue.firstOrNull { it.str("duid") == duid }?.str("name") ?: throw Refused(400, "unknown item $duid")

private fun objects(element: JsonElement?): List<JsonObject> =
    (element as? JsonArray)?.mapNotNull { it as? JsonObject } ?: emptyList()

private fun array(list: List<JsonObject>) = JsonArray().apply { list.forEach { add(it) } }

private fun reportView(report: JsonObject) = report.deepCopy().apply {
    addProperty("isInterpret", if ((get("explainList") as? JsonArray)?.size() ?: 0 > 0) 1 else 0)
}
