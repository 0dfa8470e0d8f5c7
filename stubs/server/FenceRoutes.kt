// Stands in for the app's backend server (not available here): footprints and geofences.
package server

import com.google.gson.JsonObject
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/*
 * Footprints are readings (DataRoutes.kt) of measureItemType "footprint": {duid, uid, recordTime or daysAgo + time,
 * lat, lon, pro, city, street, tag (0 passed by, 1 stayed), radius, positionType}. So the calendar's
 * /measure/hasMeasuredDate marks the days that have some.
 * Fences are kept in the list "fences" as the app reads them (entity Fence).
 */

private val timeFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

private fun timeText(ms: Long) =
    java.time.Instant.ofEpochMilli(ms).atZone(java.time.ZoneId.systemDefault()).format(timeFormat)

/** The fence [duid] of a main user that [call]'s user may change: their own. */
private fun ownFence(call: Call, duid: String): JsonObject =
    call.state.list("fences").firstOrNull { it.str("duid") == duid && it.str("mainUserId") == call.user?.str("uid") }
        ?: throw Refused(500, "no such fence")

val fenceRoutes: Map<String, Route> = mapOf(
    // One member's readings of one type on one day (the footprint map asks for "footprint"), oldest first.
    "GET /measure/getDaily" to Route(true) { call ->
        val uid = call.need("uid")
        val day = LocalDate.parse(call.need("date"))
        val list = readings(call.state, uid, call.need("measureItemType"), millis(day), millis(day.plusDays(1))).map {
            it.deepCopy().apply {
                val time = recordTime(it)
                remove("daysAgo")
                remove("time")
                addProperty("recordTime", time)
                addProperty("uploadTime", time)
                addProperty("startTime", timeText(time))
            }
        }
        mapOf("uid" to uid, "date" to day.toString(), "valueList" to list)
    },
    "GET /geography/fence/list/by/user" to Route(true) { call ->
        val mainUserId = call.need("mainUserId")
        val familyUserId = call.need("familyUserId")
        call.state.list("fences").filter { it.str("mainUserId") == mainUserId && it.str("familyUserId") == familyUserId }
    },
    // A new fence around a point, for a member of the main user's family (themselves included).
    "POST /geography/fence/" to Route(true) { call ->
        val mainUserId = call.need("mainUserId")
        val familyUserId = call.need("familyUserId")
        relationOf(call.state, mainUserId, familyUserId)
        val range = call.need("regionRange").toDouble().toInt()
        if (range !in 200..2000) throw Refused(500, "the radius is 200 to 2000 m")
        val now = timeText(System.currentTimeMillis())
        call.state.list("fences").add(JsonObject().apply {
            addProperty("duid", call.state.newId())
            addProperty("mainUserId", mainUserId)
            addProperty("familyUserId", familyUserId)
            addProperty("name", call.need("name"))
            addProperty("location", call.str("location") ?: "")
            addProperty("lat", call.need("lat").toDouble())
            addProperty("lon", call.need("lon").toDouble())
            addProperty("regionRange", range)
            addProperty("remindModel", call.str("remindModel")?.toDouble()?.toInt() ?: 1)
            addProperty("label", call.str("label")?.toDouble()?.toInt() ?: 0)
            addProperty("createTime", now)
            addProperty("updateTime", now)
            addProperty("createUserId", call.user?.str("uid"))
            addProperty("updateUserId", call.user?.str("uid"))
        })
        null
    },
    "POST /geography/fence/update/*" to Route(true) { call ->
        ownFence(call, call.need("*")).apply {
            addProperty("remindModel", call.need("remindModel").toDouble().toInt())
            addProperty("updateTime", timeText(System.currentTimeMillis()))
            addProperty("updateUserId", call.user?.str("uid"))
        }
        null
    },
    // Body: a JSON array of fence duids.
    "POST /geography/fence/del" to Route(true) { call ->
        val duids = call.params.getAsJsonArray("items")?.map { it.asString } ?: throw Refused(400, "items is required")
        duids.forEach { call.state.list("fences").remove(ownFence(call, it)) }
        null
    },
)
