// Stands in for the app's backend server (not available here): the parts every health-data dashboard shares.
package server

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.temporal.TemporalAdjusters

/*
 * Readings are kept in the list "readings", one object per reading:
 * {duid, uid, measureItemType ("bp", "bf", "tw", ...), measureMode (2 = by hand), recordTime (ms), value1[, value2, value3]}.
 * Seeded readings carry daysAgo + time instead of recordTime (relative to the day of loading).
 * The tables below are keyed by cardType or measure type; other data areas add their entries from their own
 * routes file (e.g. `val heartRoutes = mapOf(...).also { cardMeasures["Heart"] = listOf("heart_rate") }`).
 */

/** cardType -> the measure types its dashboard shows. */
val cardMeasures: MutableMap<String, List<String>> = hashMapOf(
    "BloodPressure" to listOf("bp"),
    "BloodLipids" to listOf("bf"),
)

/** Measure type -> (grade code, normal?) of one reading; Raging(t) counts readings by it. */
val graders: MutableMap<String, (JsonObject) -> Pair<Int, Boolean>> = hashMapOf()

/** cardType -> the modules of Data(ct, r), built from the member's readings of the period (oldest first). */
val moduleBuilders: MutableMap<String, (List<JsonObject>) -> List<Any?>> = hashMapOf()

/** Measure type -> the graded items Raging(t) counts when they are not the member's readings of t: (state, uid, from, to) -> items with recordTime (and type: 1 PPG, 2 ECG). */
val ragingItems: MutableMap<String, (State, String, Long, Long) -> List<JsonObject>> = hashMapOf()

/** cardType -> modules built with the request too (its filters, member and period); tried before moduleBuilders. */
val callModuleBuilders: MutableMap<String, (Call, List<JsonObject>) -> List<Any?>> = hashMapOf()

private val zone: ZoneId = ZoneId.systemDefault()

fun millis(day: LocalDate): Long = day.atStartOfDay(zone).toInstant().toEpochMilli()

fun dayOf(ms: Long): LocalDate = Instant.ofEpochMilli(ms).atZone(zone).toLocalDate()

/** A reading's time in ms (seeded ones are relative to today). */
fun recordTime(reading: JsonObject): Long = reading["recordTime"]?.asLong ?: LocalDate.now()
    .minusDays(reading["daysAgo"].asLong).atTime(LocalTime.parse(reading.str("time"))).atZone(zone).toInstant().toEpochMilli()

/** The member's readings of measure type [type] in [from, to) ms, oldest first. */
fun readings(state: State, uid: String?, type: String, from: Long = Long.MIN_VALUE, to: Long = Long.MAX_VALUE) =
    state.list("readings").filter { it.str("uid") == uid && it.str("measureItemType") == type }
        .filter { recordTime(it) in from until to }.sortedBy { recordTime(it) }

/** dateRange 1 day, 2 week (Monday first), 3 month, 4 year around dateStr: [start, end) in ms. */
fun period(dateStr: String, dateRange: String?): Pair<Long, Long> {
    val day = LocalDate.parse(dateStr)
    val (start, end) = when (dateRange) {
        "2" -> day.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).let { it to it.plusWeeks(1) }
        "3" -> day.withDayOfMonth(1).let { it to it.plusMonths(1) }
        "4" -> day.withDayOfYear(1).let { it to it.plusYears(1) }
        else -> day to day.plusDays(1)
    }
    return millis(start) to millis(end)
}

/** The member benefits (pids) a user holds; none unless a test's own call adds them. */
fun benefits(state: State, uid: String?): List<Long> =
    state.list("memberBenefits").filter { it.str("uid") == uid }.map { it["pid"].asLong }

private fun json(vararg pairs: Pair<String, Any?>) = JsonObject().apply {
    for ((k, v) in pairs) when (v) {
        null -> add(k, null)
        is Number -> addProperty(k, v)
        is String -> addProperty(k, v)
        is Boolean -> addProperty(k, v)
        is JsonObject -> add(k, v)
        is JsonArray -> add(k, v)
        else -> throw IllegalArgumentException(k)
    }
}

val dataRoutes: Map<String, Route> = mapOf(
    // Up(type, ...): a reading entered by hand.
    "POST /measure/upload" to Route(true) { call ->
        val reading = json(
            "duid" to call.state.newId(), "uid" to call.need("uid"), "measureItemType" to call.need("measureItemType"),
            "measureMode" to (call.str("measureMode")?.toDouble()?.toInt() ?: 2), "recordTime" to call.need("recordTime").toDouble().toLong(),
        )
        for (name in listOf("value1", "value2", "value3")) call.str(name)?.let { reading.addProperty(name, it.toDouble()) }
        reading.get("value1") ?: throw Refused(400, "value1 is required")
        call.state.list("readings").add(reading)
        null
    },
    // Data(ct, r): the modules of a card for the member and period.
    "GET /user/module/getMeasureDataBox" to Route(true) { call ->
        val cardType = call.need("cardType")
        val (from, to) = period(call.need("dateStr"), call.str("dateRange"))
        val type = cardMeasures[cardType]?.first() ?: throw Refused(500, "unknown cardType $cardType")
        callModuleBuilders[cardType]?.let { return@Route it(call, readings(call.state, call.need("familyUserId"), type, from, to)) }
        val builder = moduleBuilders[cardType] ?: throw Refused(500, "no modules for $cardType")
        builder(readings(call.state, call.need("familyUserId"), type, from, to))
    },
    // Box(ct, r): the latest evaluation of the card up to the end of the period; its reading is for members only.
    "GET /user/module/getHealthDataBox" to Route(true) { call ->
        val uid = call.need("familyUserId")
        val end = period(call.need("dateStr"), call.str("dateRange")).second
        val record = call.state.list("gradeRecords")
            .filter { it.str("familyUserId") == uid && it.str("cardType") == call.need("cardType") }
            .filter { it["riskAssessmentTime"].asLong < end }.maxByOrNull { it["riskAssessmentTime"].asLong }
        val member = benefits(call.state, uid).isNotEmpty()
        json(
            "uid" to uid, "healthStatus" to (record?.str("healthStatus") ?: "NONE"),
            "healthStatusColor" to 0, "riskSource" to record?.get("riskSource")?.asInt,
            "riskAssessmentTime" to record?.get("riskAssessmentTime")?.asLong,
            "riskInterpret" to if (member) record?.str("riskInterpret") ?: "" else null,
        ).apply { record?.get("riskList")?.let { add("riskList", it) } }
    },
    // Raging(t): readings of the period counted by grade and source.
    "GET /measure/measureDataCountInfo" to Route(true) { call ->
        val type = call.need("measureItemType")
        val grader = graders[type] ?: throw Refused(500, "no grades for $type")
        val from = call.str("beginTimestamp")?.toLong() ?: Long.MIN_VALUE
        val to = call.str("endTimestamp")?.toLong()?.plus(1) ?: Long.MAX_VALUE
        val list = ragingItems[type]?.invoke(call.state, call.need("uid"), from, to) ?: readings(call.state, call.need("uid"), type, from, to)
        val graded = list.groupBy { grader(it) to it["type"]?.asInt }
        fun counts(normal: Boolean) = graded.filterKeys { it.first.second == normal }.map { (key, rs) ->
            json("gradeCode" to key.first.first, "count" to rs.size, "source" to 1, "type" to key.second)
        }
        json(
            "beginTimestamp" to (call.str("beginTimestamp")?.toLong() ?: list.firstOrNull()?.let { recordTime(it) } ?: 0L),
            "endTimestamp" to (call.str("endTimestamp")?.toLong() ?: list.lastOrNull()?.let { recordTime(it) } ?: 0L),
            "normalRiskList" to JsonArray().apply { counts(true).forEach(::add) },
            "abnormalRiskList" to JsonArray().apply { counts(false).forEach(::add) },
        )
    },
    // Days(t): the days of date's month that have readings of type t.
    "GET /measure/hasMeasuredDate" to Route(true) { call ->
        val month = LocalDate.parse(call.need("date")).withDayOfMonth(1)
        readings(call.state, call.need("uid"), call.need("measureItemType"), millis(month), millis(month.plusMonths(1)))
            .map { dayOf(recordTime(it)) }.distinct()
            .map { json("recordTime" to millis(it), "recordDate" to it.toString()) }
    },
    // Art(ct): the articles of a card.
    "GET /measure/queryMaterialArticle" to Route(true) { call ->
        call.state.list("articles").filter { it.str("measureItemType") == call.need("measureItemType") }
    },
    // Tgt: the member's control targets (the app picks one by type).
    "GET /user/health/getControlTargets" to Route(true) { call ->
        call.state.list("controlTargets").filter { it.str("uid") == call.need("familyUserId") }
    },
    // Eq: the member benefits of a user.
    "GET /userMembership/queryUserAllMemberBenefits" to Route(true) { call ->
        benefits(call.state, call.need("uid"))
    },
    // Share: a share session of the user, kept so the shared page could be opened with it.
    "GET /share/getUserSessionId" to Route(true) { call ->
        val session = call.state.newId()
        call.state.list("shareSessions").add(json("uid" to call.need("uid"), "sessionId" to session))
        session
    },
    // Risk-evaluation records of a card, newest first, paged by the last pid.
    "GET /user/module/getGradeRecords" to Route(true) { call ->
        val last = call.str("fieldIndex")?.toLong() ?: Long.MAX_VALUE
        call.state.list("gradeRecords")
            .filter { it.str("familyUserId") == call.need("familyUserId") && it.str("cardType") == call.need("cardType") }
            .filter { it["pid"].asLong < last }.sortedByDescending { it["pid"].asLong }
            .take(call.str("pageSize")?.toInt() ?: 30)
    },
)
