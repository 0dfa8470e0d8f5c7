// Stands in for the app's backend server (not available here): heart rate, PPG (pulse wave), ECG and HRV.
package server

import com.google.gson.Gson
import com.google.gson.JsonObject
import java.time.format.DateTimeFormatter

/*
 * The watch uploads these, so the seed holds them (times as daysAgo + time, like readings):
 * - readings of measureItemType "heart_rate": value1 = bpm;
 * - "ppgResults": {pid, uid, odsGroup, gradeCode, avgHeart, minHr, maxHr, frequency, ppg1 | periodPpgList, resultDesc};
 * - "ecgRecords": {duid, uid, ecgResult, avgHeartRate, avgHrv, avgQt, frequency, duration, originSign, riskInterpret};
 * - "hrvResults": {uid, avgHeart, minHr, maxHr, gradeCode, rriValue, avgHrv}.
 * Grade codes are the heart grades (60000 normal, 63000 sinus rhythm, 61001 fast, 69000 AF, ...).
 */

/** Heart grade code -> its name, the key of the ECG statistic and of the ECG list filter. */
private val gradeNames = mapOf(
    59999 to "NOISE", 60000 to "NORMAL", 61001 to "HIGH_RATE", 61002 to "LOW_RATE", 62000 to "UNCERTAINTY",
    63000 to "SINUS_RHYTHM", 64000 to "ARRHYTHMIA", 68000 to "SUPRAVENTRICULAR_PREMATURE_BEATS",
    68001 to "PREMATURE_BEATS_HIGH", 68002 to "PREMATURE_BEATS_MED", 68003 to "PREMATURE_BEATS_LOW",
    68100 to "ATRIAL_PREMATURE_BEATS", 68101 to "ATRIAL_PREMATURE_BEATS_HIGH", 68102 to "ATRIAL_PREMATURE_BEATS_MED",
    68103 to "ATRIAL_PREMATURE_BEATS_LOW", 68200 to "VENTRICULAR_PREMATURE_BEATS", 68201 to "VENTRICULAR_PREMATURE_BEATS_HIGH",
    68202 to "VENTRICULAR_PREMATURE_BEATS_MED", 68203 to "VENTRICULAR_PREMATURE_BEATS_LOW",
    68204 to "VENTRICULAR_PREMATURE_BEATS_SUSPECT", 69000 to "AF", 69001 to "AF_SUSPECT", 69002 to "AF_LOW",
    69003 to "AF_MED", 69004 to "AF_HIGH", 71001 to "IRREGULAR",
)

private fun isNormal(code: Int) = code == 60000 || code == 63000

/** The PPG count field a grade falls under (null: counted nowhere, e.g. noise). */
private fun ppgField(code: Int): String? = when (code) {
    60000, 63000 -> "normal"
    61001 -> "highRate"
    61002 -> "lowRate"
    64000, 71001 -> "irregular"
    68001, 68101, 68201 -> "highPrematureBeats"
    68002, 68102, 68202 -> "middlePrematureBeats"
    in 68000..68204 -> "prematureBeats"
    in 69000..69004 -> "af"
    else -> null
}

private val ppgFields = listOf("normal", "irregular", "highRate", "lowRate", "prematureBeats", "middlePrematureBeats", "highPrematureBeats", "af")

/** The risk level of a premature-beat or AF grade folds into its family's base grade for the rating counts. */
private fun ratingCode(code: Int) = when (code) {
    in 68001..68003 -> 68000
    in 68101..68103 -> 68100
    in 68201..68203 -> 68200
    in 69002..69004 -> 69000
    else -> code
}

/** The member's items of [list] whose time lies in [from, to], oldest first. */
private fun of(state: State, list: String, uid: String?, from: Long = Long.MIN_VALUE, to: Long = Long.MAX_VALUE) =
    state.list(list).filter { it.str("uid") == uid }.filter { recordTime(it) in from..to }.sortedBy { recordTime(it) }

private fun ms(call: Call, name: String) = call.need(name).toDouble().toLong()

/** A bucket of multi-day charts: the day (WEEK, MONTH) or the month (YEAR) a time falls in, as its first ms. */
private fun bucket(time: Long, dateType: String?): Long =
    dayOf(time).let { if (dateType == "YEAR") millis(it.withDayOfMonth(1)) else millis(it) }

private fun ppgCounts(items: List<JsonObject>) = JsonObject().apply {
    ppgFields.forEach { f -> addProperty(f, items.count { ppgField(it["gradeCode"].asInt) == f }) }
}

private fun hrStats(items: List<JsonObject>, target: JsonObject) = target.apply {
    addProperty("minHr", items.minOfOrNull { it["minHr"].asDouble } ?: 0.0)
    addProperty("maxHr", items.maxOfOrNull { it["maxHr"].asDouble } ?: 0.0)
    addProperty("avgHeart", items.map { it["avgHeart"].asDouble }.average().takeUnless { it.isNaN() } ?: 0.0)
}

private fun ecgOf(call: Call): JsonObject = of(call.state, "ecgRecords", call.need("uid")).firstOrNull { it.str("duid") == call.need("duid") }
    ?: throw Refused(500, "no such ECG record")

/** An ECG record as the app's Ecg. */
private fun ecgJson(e: JsonObject) = JsonObject().apply {
    for (f in listOf("duid", "ecgResult", "avgHeartRate", "originSign", "avgHrv", "avgQt", "frequency", "duration")) e[f]?.let { add(f, it) }
    addProperty("startTime", recordTime(e))
}

/** A heart-rate reading as the app's HeartRate of a day (one point) or of an aggregated bucket. */
private fun heartRate(time: Long, values: List<Double>) =
    mapOf("recordTime" to time, "minValue" to values.min(), "avgValue" to values.average(), "maxValue" to values.max())

val heartRoutes: Map<String, Route> = mapOf(
    // HRV measurements of the period, oldest first.
    "GET /ppg/ppg/hrv/list" to Route(true) { call ->
        of(call.state, "hrvResults", call.need("uid"), ms(call, "startTimestamp"), ms(call, "endTimestamp")).map { h ->
            JsonObject().apply {
                for (f in listOf("avgHeart", "minHr", "maxHr", "gradeCode", "rriValue", "avgHrv")) h[f]?.let { add(f, it) }
                addProperty("assessTime", recordTime(h))
            }
        }
    },
    // Average HRV per day (WEEK, MONTH) or per month (YEAR) of the period; measurements without HRV are left out.
    "GET /ppg/ppg/hrv/count" to Route(true) { call ->
        of(call.state, "hrvResults", call.need("uid"), ms(call, "startTimestamp"), ms(call, "endTimestamp"))
            .filter { it["avgHrv"].asDouble > 0 }
            .groupBy { bucket(recordTime(it), call.str("dateType")) }
            .map { (time, hs) -> mapOf("time" to time, "hrv" to hs.map { it["avgHrv"].asDouble }.average()) }
    },
    // PPG results of the period counted by grade, with heart-rate figures and the counts per day or month.
    "GET /heart/ppg/result/countV2" to Route(true) { call ->
        val items = of(call.state, "ppgResults", call.need("uid"), ms(call, "minTime"), ms(call, "maxTime"))
        val perBucket = items.groupBy { bucket(recordTime(it), call.str("dateType")) }.map { (time, group) ->
            hrStats(group, ppgCounts(group)).apply {
                addProperty("assessTime", time)
                addProperty("groupTime", dayOf(time).format(DateTimeFormatter.ofPattern(if (call.str("dateType") == "YEAR") "yyyy-MM" else "yyyy-MM-dd")))
            }
        }
        hrStats(items, ppgCounts(items)).apply { add("ppgCountStaticList", Gson().toJsonTree(perBucket)) }
    },
    // PPG results of the period, newest first, paged by the assess time of the last one shown (fieldIndex).
    "GET /heart/ppg/result/list" to Route(true) { call ->
        val before = call.str("fieldIndex")?.toDouble()?.toLong() ?: Long.MAX_VALUE
        of(call.state, "ppgResults", call.need("uid"), ms(call, "minTime"), ms(call, "maxTime"))
            .filter { recordTime(it) < before }.reversed().take(call.str("pageSize")?.toInt() ?: 30).map { p ->
                JsonObject().apply {
                    for (f in listOf("pid", "odsGroup", "gradeCode", "avgHeart", "minHr", "maxHr")) p[f]?.let { add(f, it) }
                    addProperty("assessTime", recordTime(p))
                }
            }
    },
    // One PPG result with its wave (ppg1) or its analysed periods.
    "GET /ppg/ppg/datail" to Route(true) { call ->
        val p = of(call.state, "ppgResults", call.need("uid"))
            .firstOrNull { it.str("pid") == call.need("pid").toDouble().toLong().toString() && it.str("odsGroup") == call.str("groupId") }
            ?: throw Refused(500, "no such PPG result")
        JsonObject().apply { for (f in listOf("periodPpgList", "ppg1", "gradeCode", "frequency", "resultDesc")) p[f]?.let { add(f, it) } }
    },
    // ECG records counted by grade name, over the whole history or the period given.
    "GET /measure/ecg/getStatistic" to Route(true) { call ->
        val items = of(call.state, "ecgRecords", call.need("uid"), call.str("beginTimestamp")?.toLong() ?: Long.MIN_VALUE,
            call.str("endTimestamp")?.toLong() ?: Long.MAX_VALUE)
        JsonObject().apply {
            addProperty("totalCount", items.size)
            add("resultMap", Gson().toJsonTree(items.groupingBy { gradeNames[it["ecgResult"].asInt] ?: "UNKNOWN" }.eachCount()))
        }
    },
    // The newest ECG record (no data when there is none).
    "GET /measure/ecg/getLatestOne" to Route(true) { call ->
        of(call.state, "ecgRecords", call.need("uid")).lastOrNull()?.let(::ecgJson)
    },
    // ECG records, newest first, of one grade name if asked, paged by the count already shown (fieldIndex).
    "GET /measure/ecg/list" to Route(true) { call ->
        val grade = call.str("heartGradeEnum")
        of(call.state, "ecgRecords", call.need("uid")).reversed()
            .filter { grade == null || gradeNames[it["ecgResult"].asInt] == grade }
            .drop(call.str("fieldIndex")?.toDouble()?.toInt() ?: 0).take(call.str("pageSize")?.toInt() ?: 30).map { e ->
                JsonObject().apply {
                    addProperty("duid", e.str("duid")); addProperty("ecgResult", e["ecgResult"].asInt)
                    addProperty("recordTime", recordTime(e)); addProperty("result", gradeNames[e["ecgResult"].asInt] ?: "UNKNOWN")
                    addProperty("isUnlock", 1)
                }
            }
    },
    "GET /measure/ecg/getOne" to Route(true) { call -> ecgJson(ecgOf(call)) },
    // The analysis of one ECG record: its reading is for members only.
    "GET /measure/ecg/getHealthBox" to Route(true) { call ->
        val e = ecgOf(call)
        JsonObject().apply {
            addProperty("uid", call.need("uid"))
            addProperty("healthStatus", if (isNormal(e["ecgResult"].asInt)) "NORMAL" else "MIDDLE")
            if (benefits(call.state, call.need("uid")).isNotEmpty()) addProperty("riskInterpret", e.str("riskInterpret"))
        }
    },
    // Heart-rate history of the period, one entry per day (oldest first) with its readings, paged by pageNum.
    "GET /heart/getHeartRateInfoList" to Route(true) { call ->
        val size = call.str("pageSize")?.toInt() ?: 50
        readings(call.state, call.need("uid"), call.str("measureItemType") ?: "heart_rate", ms(call, "beginTimestamp"), ms(call, "endTimestamp") + 1)
            .groupBy { dayOf(recordTime(it)) }.toList()
            .drop(((call.str("pageNum")?.toInt() ?: 1) - 1) * size).take(size).map { (day, rs) ->
                val bpm = rs.map { it["value1"].asInt }
                mapOf("recordTime" to day.format(DateTimeFormatter.ofPattern("MM-dd")), "minHr" to bpm.min(), "maxHr" to bpm.max(),
                    "infoDayVos" to rs.map { mapOf("heartRate" to it["value1"].asInt, "recordDate" to day.format(DateTimeFormatter.ofPattern("MM-dd")),
                        "recordTime" to java.time.Instant.ofEpochMilli(recordTime(it)).atZone(java.time.ZoneId.systemDefault()).toLocalTime().toString()) })
            }
    },
).also {
    cardMeasures["Heart"] = listOf("heart_rate")
    // Data(Heart, r): the heart-rate points (aggregated per day or month beyond a day), the PPG counts and the ECG counts.
    callModuleBuilders["Heart"] = { call, hrReadings ->
        val (from, to) = period(call.need("dateStr"), call.str("dateRange"))
        val uid = call.need("familyUserId")
        val range = call.str("dateRange")
        val points = if (range == null || range == "1") hrReadings.map { heartRate(recordTime(it), listOf(it["value1"].asDouble)) }
        else hrReadings.groupBy { bucket(recordTime(it), if (range == "4") "YEAR" else "DAY") }
            .map { (time, rs) -> heartRate(time, rs.map { it["value1"].asDouble }) }
        val bpm = hrReadings.map { it["value1"].asDouble }
        val hrPack = mapOf("valueList" to points, "summary" to if (bpm.isEmpty()) null else
            mapOf("maxHr" to bpm.max(), "minHr" to bpm.min(), "avgHr" to bpm.average()))
        val ppg = of(call.state, "ppgResults", uid, from, to - 1)
        val ecg = of(call.state, "ecgRecords", uid, from, to - 1)
        val ecgCounts = mapOf("normalCount" to ecg.count { isNormal(it["ecgResult"].asInt) },
            "abNormalCount" to ecg.count { ppgField(it["ecgResult"].asInt) != null && !isNormal(it["ecgResult"].asInt) })
        fun module(type: String, name: String, last: List<Long>, data: Any?) = mapOf(
            "itemDict" to mapOf("itemType" to type, "itemName" to name),
            "itemData" to data?.let { mapOf("recordTime" to last.lastOrNull(), "data" to Gson().toJson(it)) })
        listOf(
            module("heart_rate", "Heart rate", hrReadings.map { recordTime(it) }, hrPack),
            module("heart_ppg", "Pulse wave", ppg.map { recordTime(it) }, if (ppg.isEmpty()) null else ppgCounts(ppg)),
            module("heart_ecg", "ECG", ecg.map { recordTime(it) }, if (ecg.isEmpty()) null else ecgCounts),
        )
    }
    // Raging(heart_rate): the PPG (type 1) and ECG (type 2) results of the period by grade.
    graders["heart_rate"] = { item -> item["gradeCode"].asInt.let { ratingCode(it) to isNormal(it) } }
    ragingItems["heart_rate"] = { state, uid, from, to ->
        (of(state, "ppgResults", uid, from, to - 1).map { it["gradeCode"].asInt to (1 to recordTime(it)) } +
            of(state, "ecgRecords", uid, from, to - 1).map { it["ecgResult"].asInt to (2 to recordTime(it)) })
            .sortedBy { it.second.second }
            .map { (code, rest) -> JsonObject().apply { addProperty("gradeCode", code); addProperty("type", rest.first); addProperty("recordTime", rest.second) } }
    }
}
