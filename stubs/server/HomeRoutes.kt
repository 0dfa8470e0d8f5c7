// Stands in for the app's backend server (not available here): the home tab (head, health cards, daily reports, risks).
package server

import com.google.gson.Gson
import com.google.gson.JsonObject
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId

/*
 * Daily health reports are kept in the list "dailyReports": {familyUserId, daysAgo, status} with status
 * 0 unknown, 1 normal, 2 abnormal, 3 sub-health. A member's home cards are kept in "homeCards"
 * ({familyUserId, uid, cardType, cardName, orderNum, visible}), made from "cardTemplates" on first use.
 */

private val gson = Gson()

private fun obj(vararg pairs: Pair<String, Any?>) = JsonObject().apply {
    for ((k, v) in pairs) add(k, gson.toJsonTree(v))
}

/** [uid] when it is the signed-in user or one of their family members; refused otherwise. */
private fun ownMember(call: Call, uid: String): String {
    val me = call.user!!.str("uid")
    if (uid != me && call.state.relations.none { it.str("mainUserId") == me && it.str("familyUserId") == uid }) {
        throw Refused(403, "not a member of your family")
    }
    return uid
}

/** The member's daily reports, newest first, each with its date. */
private fun dailyReports(state: State, uid: String): List<Pair<LocalDate, Int>> =
    state.list("dailyReports").filter { it.str("familyUserId") == uid }
        .map { LocalDate.now().minusDays(it["daysAgo"].asLong) to it["status"].asInt }
        .sortedByDescending { it.first }

/** The member's home cards in their order, made from the templates the first time. */
private fun homeCards(state: State, uid: String): List<JsonObject> {
    val cards = state.list("homeCards")
    if (cards.none { it.str("familyUserId") == uid }) {
        state.list("cardTemplates").forEach {
            cards.add(it.deepCopy().apply {
                addProperty("familyUserId", uid)
                addProperty("uid", "$uid-${it.str("cardType")}")
            })
        }
    }
    return cards.filter { it.str("familyUserId") == uid }.sortedBy { it["orderNum"].asInt }
}

/** The member's latest evaluation per card type (gradeRecords) before [end] ms, newest first. */
private fun latestGrades(state: State, uid: String, end: Long = Long.MAX_VALUE): List<JsonObject> =
    state.list("gradeRecords").filter { it.str("familyUserId") == uid && it["riskAssessmentTime"].asLong < end }
        .sortedByDescending { it["riskAssessmentTime"].asLong }.distinctBy { it.str("cardType") }

/** A measurement's time in ms (State makes it "yyyy-MM-dd HH:mm:ss"). */
private fun measureTime(m: JsonObject): Long =
    LocalDateTime.parse(m.str("recordTime")!!.replace(' ', 'T')).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

/** The member's measurements of one type (list "measurements"), oldest first, with recordTime in ms. */
private fun measures(state: State, uid: String, type: String) =
    state.measurements.filter { it.str("familyUserId") == uid && it.str("type") == type }
        .map { it.deepCopy().apply { addProperty("recordTime", measureTime(it)) } }.sortedBy { recordTime(it) }

/** A card with the member's latest values of its type; a type without data keeps no value. */
private fun withHealth(state: State, uid: String, card: JsonObject): JsonObject = card.deepCopy().apply {
    fun lastDay(list: List<JsonObject>) = list.lastOrNull()?.let { last -> list.filter { dayOf(recordTime(it)) == dayOf(recordTime(last)) } }
    fun cardData(reading: JsonObject, type: String, vararg values: Double, data: Any? = null) {
        val (grade, normal) = graders[type]?.invoke(reading) ?: (0 to true)
        add("cardData", obj(
            "recordTime" to recordTime(reading), "data" to data?.let { gson.toJson(it) }, "value1" to values.getOrElse(0) { 0.0 },
            "value2" to values.getOrElse(1) { 0.0 }, "value3" to values.getOrElse(2) { 0.0 },
            "gradeCode" to grade, "healthStatusColor" to if (normal) 1 else 2,
            "analyseData" to if (normal) "Normal" else "Out of range",
        ))
        addProperty("recordTime", recordTime(reading))
    }
    fun latestValue(type: String, suffix: String) = readings(state, uid, type).lastOrNull()?.let { last ->
        addProperty("value", last["value1"].asString)
        addProperty("valueSuffix", suffix)
        cardData(last, type, last["value1"].asDouble)
    }
    when (card.str("cardType")) {
        "BloodPressure" -> lastDay(readings(state, uid, "bp"))?.let { day ->
            val last = day.last()
            addProperty("value", "${last["value1"].asInt}/${last["value2"].asInt}")
            addProperty("valueSuffix", " mmHg")
            addProperty("data", gson.toJson(day.map {
                obj("recordTime" to recordTime(it), "avgSbp" to it["value1"].asDouble, "avgDbp" to it["value2"].asDouble)
            }))
            cardData(last, "bp", last["value1"].asDouble, last["value2"].asDouble)
        }
        "BloodLipids" -> readings(state, uid, "bf").lastOrNull()?.let { last ->
            addProperty("valueSuffix", " mmol/L")
            cardData(last, "bf", last["value1"].asDouble, last["value2"]?.asDouble ?: 0.0, last["value3"]?.asDouble ?: 0.0)
        }
        "Heart" -> lastDay(measures(state, uid, "heartRate"))?.let { day ->
            val last = day.last()
            addProperty("value", last["value"].asString)
            addProperty("valueSuffix", " bpm")
            addProperty("recordTime", recordTime(last))
            addProperty("data", gson.toJson(day.map {
                val v = it["value"].asDouble
                obj("recordTime" to recordTime(it), "minValue" to v, "avgValue" to v, "maxValue" to v)
            }))
        }
        "SpO2" -> lastDay(measures(state, uid, "spo2"))?.let { day ->
            val last = day.last()
            addProperty("value", last["value"].asString)
            addProperty("valueSuffix", " %")
            addProperty("recordTime", recordTime(last))
        }
        // The day's walks summed, against the member's step goal; value2 is the day's kcal.
        "Exercise" -> lastDay(readings(state, uid, "sport_4g"))?.let { day ->
            val steps = day.sumOf { it["value1"].asDouble }
            addProperty("value", steps.toLong().toString())
            addProperty("valueSuffix", " steps")
            val target = state.user(uid)?.get("stepTarget")?.asDouble ?: 0.0
            cardData(day.last(), "sport_4g", steps, day.sumOf { it["value3"]?.asDouble ?: 0.0 },
                data = mapOf("totalStep" to steps, "targetStep" to target))
        }
        // The nights that ended on the latest day; value1 is their sleep in minutes.
        "Sleep" -> lastDay(readings(state, uid, "sleep_standard"))?.let { day ->
            val nights = day.map(::Night)
            val minutes = nights.sumOf { it.all } / 60.0
            addProperty("value", minutes.toLong().toString())
            addProperty("data", gson.toJson(nights.map { it.basic(uid) }))
            cardData(day.last(), "sleep_standard", minutes)
        }
        // The latest reading, and the readings of its week for the chart.
        "Weight" -> readings(state, uid, "weight").let { all -> all.lastOrNull()?.let { last ->
            val monday = dayOf(recordTime(last)).with(DayOfWeek.MONDAY)
            addProperty("value", last["value1"].asString)
            addProperty("valueSuffix", " kg")
            addProperty("data", gson.toJson(all.filter { !dayOf(recordTime(it)).isBefore(monday) }.map {
                obj("recordTime" to recordTime(it), "weight" to it["value1"].asDouble)
            }))
            cardData(last, "weight", last["value1"].asDouble)
        } }
        "Temperature" -> latestValue("tw", " °C")
        "BloodSugar" -> latestValue("bs", " mmol/L")
    }
}

val homeRoutes: Map<String, Route> = mapOf(
    // The head of the home and health tabs: the member's watch, status and latest risks.
    "GET /user/info/getUserHomeInfo" to Route(true) { call ->
        val uid = ownMember(call, call.need("uid"))
        val user = call.state.user(uid) ?: throw Refused(500, "no such user")
        val device = call.state.devices.firstOrNull { it.str("familyUserId") == uid }
        val report = dailyReports(call.state, uid).firstOrNull()
        val bindTime = device?.str("bindTime")
        val modeling = bindTime != null && LocalDateTime.parse(bindTime.replace(' ', 'T'))
            .isAfter(LocalDateTime.now().minusHours(72))
        obj(
            "avatar" to user.str("avatar"), "userName" to user.str("nickName"),
            "deviceImage" to device?.str("image"), "electric" to device?.get("batteryPower")?.asInt,
            "online" to device?.get("online")?.asInt, "bindTime" to bindTime,
            "riskStatus" to when { device == null -> 5; modeling -> 4; else -> report?.second ?: 0 },
            "reportDailyDate" to report?.first?.toString(),
            "riskList" to latestGrades(call.state, uid).flatMap { g -> g["riskList"]?.asJsonArray?.map { it.asString }.orEmpty() },
        )
    },
    // The sub-cards: the member's latest evaluation of each card type.
    "GET /healthModule/getHealthModuleList" to Route(true) { call ->
        val uid = ownMember(call, call.need("familyUserId"))
        val names = homeCards(call.state, uid).associate { it.str("cardType") to it.str("cardName") }
        latestGrades(call.state, uid).map { g ->
            obj(
                "cardType" to g.str("cardType"), "title" to names[g.str("cardType")], "duid" to g["pid"].asString,
                "desc" to g["riskList"]?.asJsonArray?.joinToString(", ") { it.asString }, "type" to 1,
            )
        }
    },
    // The member's cards: visible 1 only the shown ones, 2 all; fetchHealth adds their latest values.
    "GET /user/home/getHealthCards" to Route(true) { call ->
        val uid = ownMember(call, call.need("familyUserId"))
        val all = call.str("visible") == "2"
        homeCards(call.state, uid).filter { all || it["visible"].asInt == 1 }
            .map { if (call.str("fetchHealth") == "true") withHealth(call.state, uid, it) else it.deepCopy() }
    },
    // New order and visibility of the member's cards (matched by uid; names stay the server's).
    "POST /user/home/rearrangeCards" to Route(true) { call ->
        val uid = ownMember(call, call.need("familyUserId"))
        val cards = homeCards(call.state, uid)
        val body = call.params["healthCardBodyList"]?.asJsonArray ?: throw Refused(400, "healthCardBodyList is required")
        if (body.none { it.asJsonObject["visible"].asInt == 1 }) throw Refused(500, "keep at least one card shown")
        for (item in body.map { it.asJsonObject }) {
            val card = cards.firstOrNull { it.str("uid") == item.str("uid") } ?: throw Refused(500, "no card ${item.str("uid")}")
            card.addProperty("orderNum", item["orderNum"].asInt)
            card.addProperty("visible", item["visible"].asInt)
        }
        null
    },
    // Counts of the member's daily reports of the last 30 days by status.
    "GET /user/home/reportDailyTotal" to Route(true) { call ->
        val uid = ownMember(call, call.need("familyUserId"))
        val since = LocalDate.now().minusDays(30)
        val counts = dailyReports(call.state, uid).filter { it.first.isAfter(since) }.groupingBy { it.second }.eachCount()
        obj(
            "normalQuantity" to (counts[1] ?: 0), "abnormalQuantity" to (counts[2] ?: 0),
            "subHealthQuantity" to (counts[3] ?: 0), "unrecordQuantity" to (counts[0] ?: 0),
        )
    },
    // The member's daily reports in the month of date (dateRange 3), or in the day's period otherwise.
    "GET /health/report/dailyReportDate" to Route(true) { call ->
        val uid = ownMember(call, call.need("familyUserId"))
        val (from, to) = period(call.need("date"), call.str("dateRange"))
        dailyReports(call.state, uid).filter { millis(it.first) in from until to }.sortedBy { it.first }
            .map { obj("date" to it.first.toString(), "status" to it.second) }
    },
    // The phone's position of the signed-in user, as the home screen uploads it on start.
    "POST /geography/fence/upload/location" to Route(true) { call ->
        val uid = ownMember(call, call.need("familyUserId"))
        call.state.list("locations").add(obj(
            "familyUserId" to uid, "lat" to call.need("lat").toDouble(), "lon" to call.need("lon").toDouble(),
            "time" to System.currentTimeMillis(),
        ))
        null
    },
    // The risks of the member's latest evaluations up to dateStr.
    "GET /user/home/healthRiskGradeList" to Route(true) { call ->
        val uid = ownMember(call, call.need("familyUserId"))
        val end = millis(LocalDate.parse(call.need("dateStr")).plusDays(1))
        latestGrades(call.state, uid, end).flatMap { g ->
            g["riskList"]?.asJsonArray?.map { obj("name" to it.asString, "value" to g.str("cardType"), "status" to 1) }.orEmpty()
        }
    },
)
