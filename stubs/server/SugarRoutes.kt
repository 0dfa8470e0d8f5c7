// Stands in for the app's backend server (not available here): blood sugar, HbA1c, ketone, uric acid, sport and weight.
package server

import com.google.gson.Gson
import com.google.gson.JsonObject
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.math.ceil
import kotlin.math.round

/*
 * Kept in "readings" like the other measures: "bs" (value1 mmol/L, timePeriod 1 fasting, 2 after meal,
 * 3 before meal, 4 random), "hba1c" (value1 %), "bk" ketone (value1 mmol/L), "ua" uric acid (value1 μmol/L),
 * "sport_4g" (value1 steps, value2 metres, value3 kcal, value4 minutes; the type the calendar asks for) and "weight" (value1 kg).
 * Blood-sugar goals are the list "bsGoals" {uid, fastGoal, afterGoal, lastTime}.
 */

private val zone = ZoneId.systemDefault()

private const val LOW = 50001
private const val NORMAL = 50002
private const val HIGH = 50003

/** Grade of a value against [lo, hi] (both normal). */
private fun grade(v: Double, lo: Double, hi: Double) = when {
    v < lo -> LOW
    v > hi -> HIGH
    else -> NORMAL
}

/** Blood sugar by period: 4.4 up to 6.1 fasting, 7.8 after a meal, 10.0 before a meal or at random. */
fun bsGrade(reading: JsonObject): Pair<Int, Boolean> {
    val hi = when (reading["timePeriod"]?.asInt) { 1 -> 6.1; 2 -> 7.8; else -> 10.0 }
    val code = grade(reading["value1"].asDouble, 4.4, hi)
    return code to (code == NORMAL)
}

/** HbA1c status: 0 low (< 4 %), 1 normal, 2 high (> 6 %). */
private fun ghbStatus(v: Double) = grade(v, 4.0, 6.0) - LOW

/** Uric acid by sex (0 female 120–360, else 180–420); ketone 0.03–0.5 for both. */
private fun uaUcGrade(state: State, reading: JsonObject): Int {
    val v = reading["value1"].asDouble
    if (reading.str("measureItemType") == "bk") return grade(v, 0.03, 0.5)
    return if (state.user(reading.str("uid"))?.get("sex")?.asInt == 0) grade(v, 120.0, 360.0) else grade(v, 180.0, 420.0)
}

private fun ms(field: String?, pattern: String) =
    LocalDateTime.parse(field, DateTimeFormatter.ofPattern(pattern)).atZone(zone).toInstant().toEpochMilli()

private fun fmt(ms: Long, pattern: String) = DateTimeFormatter.ofPattern(pattern).format(Instant.ofEpochMilli(ms).atZone(zone))

private fun num(v: Any?) = v.toString().toDouble()

private fun addReading(call: Call, type: String, value: Double, time: Long, vararg extra: Pair<String, Number>): JsonObject =
    JsonObject().apply {
        addProperty("duid", call.state.newId()); addProperty("uid", call.need("uid")); addProperty("measureItemType", type)
        addProperty("measureMode", call.str("measureMode")?.let { num(it).toInt() } ?: 2)
        addProperty("recordTime", time); addProperty("value1", value)
        for ((k, v) in extra) addProperty(k, v)
        call.state.list("readings").add(this)
    }

private fun page(all: List<Any>, call: Call) = JsonObject().apply {
    val size = call.str("pageSize")?.toInt() ?: 30
    val num = call.str("pageNum")?.toInt() ?: 1
    addProperty("total", all.size); addProperty("size", size); addProperty("current", num)
    addProperty("pages", maxOf(1, ceil(all.size / size.toDouble()).toInt()))
    add("records", Gson().toJsonTree(all.drop((num - 1) * size).take(size)))
}

private fun bsView(r: JsonObject) = mapOf(
    "ghb" to r["value1"].asDouble, "gradeCode" to bsGrade(r).first, "measureMode" to (r["measureMode"]?.asInt ?: 1),
    "recordTime" to recordTime(r), "timePeriod" to (r["timePeriod"]?.asInt ?: 4), "uid" to r.str("uid"),
)

private fun ghbView(r: JsonObject) = recordTime(r).let { t ->
    mapOf("duid" to r.str("duid"), "catedProteinStatus" to ghbStatus(r["value1"].asDouble), "controlTheTarget" to 6.0,
        "ghb" to r["value1"].asDouble, "recordTime" to fmt(t, "yyyy-MM-dd HH:mm"), "formatRecordTime" to fmt(t, "yyyy-MM-dd HH:mm"))
}

private fun module(type: String, name: String, itemData: Map<String, Any?>?) =
    mapOf("itemDict" to mapOf("itemType" to type, "itemName" to name), "itemData" to itemData)

private fun pack(call: Call, values: List<Any>, summary: Map<String, Any?>?) = mapOf(
    "recordTime" to System.currentTimeMillis(),
    "data" to Gson().toJson(mapOf("uid" to call.need("familyUserId"), "date" to call.need("dateStr"), "valueList" to values, "summary" to summary)),
)

private fun r1(v: Double) = round(v * 10) / 10

/** The readings of one day ("yyyy-MM-dd") or, for the year, of one month ("yyyy-MM"), in order. */
private fun byDay(call: Call, list: List<JsonObject>) =
    list.groupBy { fmt(recordTime(it), if (call.str("dateRange") == "4") "yyyy-MM" else "yyyy-MM-dd") }

val sugarRoutes: Map<String, Route> = mapOf(
    "POST /bs/upload" to Route(true) { call ->
        val period = num(call.need("timePeriod")).toInt()
        if (period !in 1..4) throw Refused(400, "timePeriod must be 1 to 4")
        addReading(call, "bs", num(call.need("ghb")), num(call.need("recordTime")).toLong(), "timePeriod" to period)
        null
    },
    // The member's goals and latest reading of each period.
    "GET /bs/monitor" to Route(true) { call ->
        val uid = call.need("uid")
        val goal = call.state.list("bsGoals").lastOrNull { it.str("uid") == uid }
        val list = readings(call.state, uid, "bs")
        fun latest(p: Int) = list.lastOrNull { it["timePeriod"]?.asInt == p }?.let(::bsView)
        val since = System.currentTimeMillis() - 30L * 24 * 3600 * 1000
        mapOf("fastGoal" to goal?.str("fastGoal"), "afterGoal" to goal?.str("afterGoal"), "lastTime" to (goal?.get("lastTime")?.asLong ?: 0L),
            "fastBs" to latest(1), "afterBs" to latest(2), "frontBs" to latest(3), "randomBs" to latest(4),
            "last30BloodSugars" to list.filter { recordTime(it) >= since }.map(::bsView))
    },
    // recordTime comes as "yyyy/MM/dd HH:mm".
    "POST /hemog/add" to Route(true) { call ->
        addReading(call, "hba1c", num(call.need("ghb")), ms(call.need("recordTime"), "yyyy/MM/dd HH:mm"))
        null
    },
    "GET /hemog/year/statistics" to Route(true) { call ->
        val year = call.need("year").toInt()
        val list = readings(call.state, call.need("uid"), "hba1c").filter { fmt(recordTime(it), "yyyy").toInt() == year }
        if (list.isEmpty()) return@Route null
        val lowest = list.minByOrNull { it["value1"].asDouble }!!["value1"].asDouble
        val highest = list.maxByOrNull { it["value1"].asDouble }!!["value1"].asDouble
        val statuses = list.map { ghbStatus(it["value1"].asDouble) }
        mapOf("catedHemogVoList" to list.map(::ghbView), "lowestGhb" to lowest, "lowestGhbStatus" to ghbStatus(lowest),
            "highestGhb" to highest, "highestGhbStatus" to ghbStatus(highest),
            "lowQuantity" to statuses.count { it == 0 }, "normalQuantity" to statuses.count { it == 1 }, "highQuantity" to statuses.count { it == 2 })
    },
    "GET /hemog/selectHistory" to Route(true) { call ->
        readings(call.state, call.need("uid"), "hba1c").reversed().map(::ghbView)
    },
    // Ketone and uric acid: newest first, graded by the member's sex.
    "POST /bloodKetone/add" to Route(true) { call ->
        addReading(call, "bk", num(call.need("ghb")), num(call.need("recordTime")).toLong()); null
    },
    "POST /bloodLithicAcid/add" to Route(true) { call ->
        addReading(call, "ua", num(call.need("ghb")), num(call.need("recordTime")).toLong()); null
    },
    "GET /bloodKetone/selectPage" to Route(true) { call -> uaUcPage(call, "bk") },
    "GET /bloodLithicAcid/selectPage" to Route(true) { call -> uaUcPage(call, "ua") },
    // The user's body figures and daily goals.
    "GET /user/info/getBasic" to Route(true) { call ->
        val user = call.state.user(call.need("uid")) ?: throw Refused(500, "no such user")
        JsonObject().apply {
            for (name in listOf("uid", "height", "weight", "stepTarget", "sleepTarget", "calorieTarget", "distanceTarget")) user[name]?.let { add(name, it) }
        }
    },
    // All weight records, newest first.
    "GET /weight/queryWeightData" to Route(true) { call ->
        page(readings(call.state, call.need("uid"), "weight").reversed().map {
            mapOf("pid" to recordTime(it), "uid" to it.str("uid"), "duid" to it.str("duid"), "recordTime" to recordTime(it), "weight" to it["value1"].asDouble)
        }, call)
    },
    // Answers whether a record was removed; only the signed-in user's own family's records.
    "POST /weight/removeWeight/*" to Route(true) { call ->
        val duid = call.need("*")
        val family = call.state.relations.filter { it.str("mainUserId") == call.user?.str("uid") }.mapNotNull { it.str("familyUserId") }
        call.state.list("readings").removeIf { it.str("duid") == duid && it.str("measureItemType") == "weight" && it.str("uid") in family }
    },
).also {
    graders["bs"] = ::bsGrade
    cardMeasures["BloodSugar"] = listOf("bs", "hba1c")
    cardMeasures["Exercise"] = listOf("sport_4g")
    cardMeasures["Weight"] = listOf("weight")
    // "bs": the period's readings, only those of timePeriod == flag when a flag is sent; "hba1c": the latest value up to the period's end.
    callModuleBuilders["BloodSugar"] = { call, all ->
        val flag = call.str("flag")?.let { num(it).toInt() }
        val list = all.filter { flag == null || it["timePeriod"]?.asInt == flag }
        val values = list.map { it["value1"].asDouble }
        val grades = list.map { bsGrade(it).first }
        val summary = mapOf("bsNormal" to grades.count { it == NORMAL }, "bsLow" to grades.count { it == LOW },
            "bsHigh" to grades.count { it == HIGH }, "minBs" to (values.minOrNull() ?: 0.0), "maxBs" to (values.maxOrNull() ?: 0.0))
        val end = period(call.need("dateStr"), call.str("dateRange")).second
        val ghb = readings(call.state, call.need("familyUserId"), "hba1c", to = end).lastOrNull()
        listOf(module("bs", "Blood sugar", pack(call, list.map(::bsView), summary)),
            module("hba1c", "HbA1c", ghb?.let {
                val v = it["value1"].asDouble
                mapOf("numberValue" to v, "recordTime" to recordTime(it), "analyseValue" to listOf("Low", "Normal", "High")[ghbStatus(v)])
            }))
    }
    // "sport_step": steps and distance summed per day, or per month for the year.
    callModuleBuilders["Exercise"] = { call, list ->
        val days = byDay(call, list).map { (day, rs) ->
            mapOf("recordDate" to day, "step" to rs.sumOf { it["value1"].asDouble }, "distance" to rs.sumOf { it["value2"]?.asDouble ?: 0.0 },
                "calorie" to rs.sumOf { it["value3"]?.asDouble ?: 0.0 }, "duration" to rs.sumOf { it["value4"]?.asDouble ?: 0.0 })
        }
        listOf(module("sport_step", "Steps", pack(call, days, null)))
    }
    // "weight": every reading (monthly means for the year); BMI of the latest reading by the member's height.
    callModuleBuilders["Weight"] = { call, list ->
        val values = if (call.str("dateRange") == "4") byDay(call, list).map { (_, rs) ->
            mapOf("recordTime" to recordTime(rs.first()), "weight" to r1(rs.map { it["value1"].asDouble }.average()))
        } else list.map { mapOf("recordTime" to recordTime(it), "weight" to it["value1"].asDouble) }
        val weights = list.map { it["value1"].asDouble }
        val height = call.state.user(call.need("familyUserId"))?.get("height")?.asDouble ?: 0.0
        val summary = if (weights.isEmpty()) null else mapOf("maximumWeight" to weights.maxOrNull(), "minimumWeight" to weights.minOrNull(),
            "difference" to r1(weights.maxOrNull()!! - weights.minOrNull()!!),
            "bmi" to if (height > 0) weights.last() * 10000 / (height * height) else 0.0)
        listOf(module("weight", "Weight", pack(call, values, summary)))
    }
}

private fun uaUcPage(call: Call, type: String) = page(readings(call.state, call.need("uid"), type).reversed().map {
    mapOf("ghb" to it["value1"].asDouble, "recordTime" to recordTime(it), "measureMode" to (it["measureMode"]?.asInt ?: 2), "gradeCode" to uaUcGrade(call.state, it))
}, call)
