// Stands in for the app's backend server (not available here): sleep, blood oxygen (SpO2) and body temperature.
package server

import com.google.gson.Gson
import com.google.gson.JsonObject

/*
 * All three live in the list "readings" (see DataRoutes.kt):
 * - "spo2": value1 = SpO2 in %; "tw": value1 = body temperature in °C (entered by hand or sent by the watch);
 * - "sleep_standard": one night the watch recorded. Its time is the moment of waking up; sleepLine holds one
 *   digit a minute (0 light sleep, 1 deep sleep, 2 awake), so the night began sleepLine.length minutes earlier.
 * The day list of a month (Days) and the rating counts (Raging) are the shared routes of DataRoutes.kt.
 */

private fun ms(minutes: Int) = minutes * 60_000L

/** One night worked out from its sleepLine: durations in seconds, wake-ups = awake spells after first falling asleep. */
class Night(val reading: JsonObject) {
    val line: String = reading.str("sleepLine") ?: ""
    val up = recordTime(reading)
    val down = up - ms(line.length)
    val deep = line.count { it == '1' } * 60
    val light = line.count { it == '0' } * 60
    val awake = line.count { it == '2' } * 60
    val all = deep + light
    val fallAsleep = line.takeWhile { it == '2' }.length * 60
    val wakeCount = Regex("2+").findAll(line.trimStart('2').trimEnd('2')).count()
    val firstDeep = Regex("1+").find(line)?.value?.length?.times(60) ?: 0

    fun basic(uid: String) = mapOf(
        "uid" to uid, "recordTime" to up, "sleepDate" to dayOf(up).toString(), "measureMode" to 1,
        "allSleepTime" to all, "deepSleepTime" to deep, "lowSleepTime" to light, "wakeCount" to wakeCount,
        "sleepLine" to line, "sleepUp" to up, "sleepDown" to down,
    )
}

/** The statistics of some nights (averages per night), as SleepDurationStatistics, recorded at [time]. */
private fun statistics(nights: List<Night>, time: Long): Map<String, Any> {
    fun avg(f: (Night) -> Int) = nights.sumOf(f) / nights.size
    return mapOf(
        "sleepDate" to dayOf(time).toString(), "allSleepTime" to avg { it.all }, "lowSleepTime" to avg { it.light },
        "deepSleepTime" to avg { it.deep }, "remSleepTime" to 0, "pieceSleepTime" to 0, "wakeupDuration" to avg { it.awake },
        "wakeupDeepAvg" to 0, "fallSleepTime" to avg { it.fallAsleep }, "firstDeepDuration" to avg { it.firstDeep },
        "sleepQuality" to 0, "wakeCount" to nights.sumOf { it.wakeCount } / nights.size.toDouble(),
        "recordTime" to time, "isPrecision" to 1,
    )
}

/** Grade of a night by its sleep time: 6 to 10 hours normal; shorter or longer nights count as drowsiness levels. */
fun sleepGrade(reading: JsonObject): Pair<Int, Boolean> {
    val hours = Night(reading).all / 3600.0
    val code = when {
        hours in 6.0..10.0 -> 50001
        hours > 10 || hours >= 5 -> 11101
        hours >= 4 -> 11102
        else -> 11103
    }
    return code to (code == 50001)
}

fun spo2Grade(reading: JsonObject): Pair<Int, Boolean> {
    val v = reading["value1"].asDouble
    val code = when {
        v >= 98 -> 40001
        v >= 95 -> 40002
        v >= 90 -> 40003
        v >= 85 -> 40004
        else -> 40005
    }
    return code to (code <= 40002)
}

fun temperatureGrade(reading: JsonObject): Pair<Int, Boolean> {
    val v = reading["value1"].asDouble
    val code = when {
        v < 36 -> 30001
        v <= 37.2 -> 30002
        v <= 38 -> 30003
        v <= 39 -> 30004
        v <= 41 -> 30005
        else -> 30006
    }
    return code to (code == 30002)
}

/** Start of the bucket a time falls in: the reading itself for a day, its day for a week or month, its month for a year. */
private fun bucket(time: Long, dateRange: String?): Long = when (dateRange) {
    "2", "3" -> millis(dayOf(time))
    "4" -> millis(dayOf(time).withDayOfMonth(1))
    else -> time
}

/** A value pack (TemperaturePack / Spo2hPack): points {recordTime, min, avg, max} per bucket and the period's summary. */
private fun valuePack(call: Call, list: List<JsonObject>): Map<String, Any?> {
    val points = list.groupBy { bucket(recordTime(it), call.str("dateRange")) }.map { (time, rs) ->
        val values = rs.map { it["value1"].asDouble }
        mapOf("recordTime" to time, "minValue" to values.min(), "maxValue" to values.max(), "avgValue" to values.average())
    }
    val all = list.map { it["value1"].asDouble }
    return mapOf(
        "uid" to call.need("familyUserId"), "date" to call.need("dateStr"), "valueList" to points,
        "summary" to if (all.isEmpty()) null else mapOf("avgValue" to all.average(), "maxValue" to all.max(), "minValue" to all.min()),
    )
}

private fun module(type: String, name: String, recordTime: Long?, data: Any?, numberValue: Double? = null) = mapOf(
    "itemDict" to mapOf("itemType" to type, "itemName" to name),
    "itemData" to mapOf("recordTime" to recordTime, "numberValue" to numberValue, "data" to data?.let { Gson().toJson(it) }),
)

/** Sleep: the nights of the period (one day: the nights and their sum; more: a statistic per day or month) and the night SpO2. */
private fun sleepModules(call: Call, list: List<JsonObject>): List<Any?> {
    val uid = call.need("familyUserId")
    val nights = list.map(::Night)
    val range = call.str("dateRange")
    val pack = if (range == null || range == "1") {
        mapOf("uid" to uid, "date" to call.need("dateStr"), "valueList" to nights.map { it.basic(uid) },
            "summary" to if (nights.isEmpty()) null else statistics(nights, nights.last().up))
    } else {
        mapOf("uid" to uid, "date" to call.need("dateStr"),
            "valueList" to nights.groupBy { bucket(it.up, range) }.map { (time, ns) -> statistics(ns, time) },
            "summary" to if (nights.isEmpty()) null else statistics(nights, nights.last().up))
    }
    // The night SpO2: the member's SpO2 readings taken while asleep in the period's nights.
    val asleep = nights.flatMap { n -> readings(call.state, uid, "spo2", n.down, n.up + 1) }.map { it["value1"].asDouble }
    return listOf(
        module("sleep", "Sleep", nights.lastOrNull()?.up, pack),
        module("sleep_spo2", "Night blood oxygen", nights.lastOrNull()?.up, null, asleep.takeIf { it.isNotEmpty() }?.average()),
    )
}

val sleepRoutes: Map<String, Route> = mapOf<String, Route>().also {
    cardMeasures["Sleep"] = listOf("sleep_standard")
    cardMeasures["SpO2"] = listOf("spo2")
    cardMeasures["Temperature"] = listOf("tw")
    graders["sleep_standard"] = ::sleepGrade
    graders["spo2"] = ::spo2Grade
    graders["tw"] = ::temperatureGrade
    callModuleBuilders["Sleep"] = ::sleepModules
    callModuleBuilders["SpO2"] = { call, list -> listOf(module("spo2", "Blood oxygen", list.lastOrNull()?.let { recordTime(it) }, valuePack(call, list))) }
    callModuleBuilders["Temperature"] = { call, list -> listOf(module("tw", "Temperature", list.lastOrNull()?.let { recordTime(it) }, valuePack(call, list))) }
}
