// Stands in for the app's backend server (not available here): blood pressure, blood lipids and the 4G BP monitor.
package server

import com.google.gson.Gson
import com.google.gson.JsonObject
import java.time.LocalDateTime
import java.time.ZoneId
import kotlin.math.ceil

/** ESC/ESH 2018 grade of a reading (value1 systolic, value2 diastolic): the higher of the two, low below 90/60. */
fun bpGrade(reading: JsonObject): Pair<Int, Boolean> {
    val sys = reading["value1"].asDouble
    val dia = reading["value2"].asDouble
    fun level(v: Double, limits: List<Int>) = limits.indexOfLast { v >= it } + 1
    val code = when {
        sys < 90 || dia < 60 -> 10001
        else -> 10002 + maxOf(level(sys, listOf(120, 130, 140, 160, 180)), level(dia, listOf(80, 85, 90, 100, 110)))
    }
    return code to (code in 10002..10004)
}

/** Lipid rows: (itemType, name, value field, normal from, normal below). value1 total, value2 HDL, value3 LDL. */
private val lipidRows = listOf(
    listOf("blood_fat_t", "Total cholesterol", "value1", 0.0, 5.2),
    listOf("blood_fat", "LDL cholesterol", "value3", 0.0, 3.4),
    listOf("blood_fat_h", "HDL cholesterol", "value2", 1.0, Double.MAX_VALUE),
)

private fun page(all: List<JsonObject>, pageNum: Int, pageSize: Int) = JsonObject().apply {
    addProperty("total", all.size)
    addProperty("size", pageSize)
    addProperty("current", pageNum)
    addProperty("pages", maxOf(1, ceil(all.size / pageSize.toDouble()).toInt()))
    add("records", Gson().toJsonTree(all.drop((pageNum - 1) * pageSize).take(pageSize)))
}

val bloodPressureRoutes: Map<String, Route> = mapOf(
    // BP history of a month, oldest first, 50 a page.
    "GET /measure/getDataHistoryList" to Route(true) { call ->
        val type = call.need("measureItemType")
        val list = readings(call.state, call.need("uid"), type, call.need("beginTimestamp").toLong(), call.need("endTimestamp").toLong() + 1)
            .map { JsonObject().apply {
                addProperty("sbp", it["value1"].asDouble); addProperty("dbp", it["value2"]?.asDouble ?: 0.0)
                addProperty("recordTime", recordTime(it)); addProperty("measureMode", it["measureMode"]?.asInt ?: 1)
                addProperty("gradeCode", graders[type]?.invoke(it)?.first ?: -1)
            } }
        page(list, call.str("pageNum")?.toInt() ?: 1, call.str("pageSize")?.toInt() ?: 50)
    },
    // Lipid history, newest first.
    "GET /bf/selectPage" to Route(true) { call ->
        val list = readings(call.state, call.need("uid"), "bf").reversed().map { JsonObject().apply {
            addProperty("duid", it.str("duid")); addProperty("recordTime", recordTime(it))
            addProperty("totalValue", it["value1"].asDouble); addProperty("hdlValue", it["value2"].asDouble)
            addProperty("ldlValue", it["value3"].asDouble)
        } }
        page(list, call.str("pageNum")?.toInt() ?: 1, call.str("pageSize")?.toInt() ?: 30)
    },
    // The duid is the last path segment (see the report: Server needs a "/*" fallback); answers whether one was removed.
    "POST /bf/removeBFByDuid/*" to Route(true) { call ->
        val duid = call.need("*")
        call.state.list("readings").removeIf { it.str("duid") == duid && it.str("measureItemType") == "bf" }
    },
    // 4G BP monitors and glucometers: the server knows each serial's type from its stock list.
    "GET /user/device/getMatch" to Route(true) { call ->
        call.state.list("bioDevices").filter { it.str("uid") == call.need("uid") && it.str("type") == call.need("type") }
            .map { d -> JsonObject().apply {
                addProperty("imei", d.str("imei")); addProperty("state", 1)
                val t = LocalDateTime.ofInstant(java.time.Instant.ofEpochMilli(d["bindTime"].asLong), ZoneId.systemDefault())
                add("updateTime", Gson().toJsonTree(mapOf("year" to t.year, "monthValue" to t.monthValue,
                    "dayOfMonth" to t.dayOfMonth, "hour" to t.hour, "minute" to t.minute, "second" to t.second)))
            } }
    },
    "POST /user/device/match" to Route(true) { call ->
        val imei = call.need("imei")
        val stock = call.state.list("bioDeviceStock").firstOrNull { it.str("imei") == imei }
            ?: throw Refused(500, "unknown device serial")
        if (call.state.list("bioDevices").any { it.str("imei") == imei }) throw Refused(500, "the device is already bound")
        call.state.list("bioDevices").add(JsonObject().apply {
            addProperty("uid", call.need("uid")); addProperty("imei", imei); addProperty("type", stock.str("type"))
            addProperty("bindTime", System.currentTimeMillis())
        })
        null
    },
    "DELETE /user/device/removeMatch" to Route(true) { call ->
        if (!call.state.list("bioDevices").removeIf { it.str("uid") == call.need("uid") && it.str("imei") == call.need("imei") }) {
            throw Refused(500, "no such bound device")
        }
        null
    },
).also {
    graders["bp"] = ::bpGrade
    // One "bp" module: the readings as the BP pack (avgSbp/avgDbp).
    moduleBuilders["BloodPressure"] = { list ->
        val values = list.map { mapOf("recordTime" to recordTime(it), "avgSbp" to it["value1"].asDouble,
            "avgDbp" to it["value2"].asDouble, "measureMode" to (it["measureMode"]?.asInt ?: 1)) }
        listOf(mapOf("itemDict" to mapOf("itemType" to "bp", "itemName" to "Blood pressure"),
            "itemData" to mapOf("recordTime" to list.lastOrNull()?.let { recordTime(it) },
                "data" to Gson().toJson(mapOf("valueList" to values)))))
    }
    // Three lipid rows from the day's latest reading; a row without a reading has no itemData.
    moduleBuilders["BloodLipids"] = { list ->
        val latest = list.lastOrNull()
        lipidRows.mapIndexed { i, (type, name, field, low, high) ->
            mapOf("itemDict" to mapOf("itemType" to type, "itemName" to name, "orderNum" to i),
                "itemData" to latest?.let {
                    val v = it[field as String].asDouble
                    mapOf("recordTime" to recordTime(it), "numberValue" to v,
                        "analyseValue" to when { v < low as Double -> "Low"; v >= high as Double -> "High"; else -> "Normal" })
                })
        }
    }
}
