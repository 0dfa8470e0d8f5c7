/*
 * Wraps the backend calls for one device identified by an IMEI. Most methods post a command code
 * and a list of string parameters to a shared command endpoint. Others query user config,
 * whitelist contacts and SIM card state. Every command method reads the mutable imei field when it
 * is called, so a caller must assign it first; methods that take their own imei parameter shadow
 * that field instead. Suspending calls that end in await throw on request or parse failure, the
 * two that use tryAwait return null instead, and a few plain helpers parse an alarm string or
 * filter contact lists without any network access.
 */
package com.mellabex.health.module.device.l18mf5

import com.zenlenix.jkit.JsonKit
import com.zenlenix.jkit.TimeKit
import com.mellabex.health.entity.AlertAndJiAiDeviceSetting
import com.mellabex.health.entity.AlertConfig
import com.mellabex.health.entity.CardActiveStatus
import com.mellabex.health.entity.CardECLink
import com.mellabex.health.entity.CardECStatus
import com.mellabex.health.entity.DeviceInfoData
import com.mellabex.health.entity.FSeriesWhiteListContact
import com.mellabex.health.entity.JiAiAlarmClock
import com.mellabex.health.entity.JiAiSeriesContact
import com.mellabex.health.entity.JiAiTotalAlarmClock
import com.mellabex.health.entity.L18DeviceSetting
import com.mellabex.health.network.ResultBodyArrayParser
import com.mellabex.health.network.ResultBodyData
import com.mellabex.health.network.ResultBodyDataParser
import com.mellabex.health.network.ResultBodyParser
import com.mellabex.health.network.getRequest
import com.mellabex.health.network.postRequest
import rxhttp.toParser
import rxhttp.tryAwait
import rxhttp.wrapper.cahce.CacheMode
import java.util.Calendar

object JiAiFSeriesNetworkService {

    /**
     * Sent as the factory field of every command request posted to the shared command endpoint.
     */
    private const val FACTORY = "IW"

    /**
     * Shared target for all command methods and for the device lookup in getAlertAndDeviceInfo. It
     * starts empty, and because this is a singleton object, reassigning it changes the target of
     * every later call from any caller.
     */
    var imei = ""

    /**
     * Runs two requests one after the other, user config by userId and then device status by the
     * shared imei, and merges them into one AlertAndJiAiDeviceSetting. If either await fails, the
     * whole call throws and nothing is returned.
     */
    suspend fun getAlertAndDeviceInfo(userId: String): AlertAndJiAiDeviceSetting {
        // The data payload is kept as a raw JSON string so that it can be decoded twice below,
        // each target type picking its own fields out of the same payload.
        val result = getRequest(
            url = "/user/config/query",
            paramMap = hashMapOf("uid" to userId),
            cacheKey = false,
            cacheValid = false,
            cacheMode = CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE,
        ).toParser(object : ResultBodyDataParser<String>() {}).await()
        val l18DeviceInfo = JsonKit.getInstance().fromJson(result, L18DeviceSetting::class.java)
        val alertConfig = JsonKit.getInstance().fromJson(result, AlertConfig::class.java)
        // Looks up the device by the shared imei, not by userId, so imei must already be set or
        // this queries an empty id.
        val deviceResult = getRequest(
            url = "/device/getByUuid",
            paramMap = hashMapOf("uuid" to imei),
            cacheKey = false,
            cacheValid = false,
            cacheMode = CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE,
        ).toParser(object : ResultBodyDataParser<DeviceInfoData>() {}).await()
        // Live device-status fields overwrite whatever the config JSON put into the same
        // properties. Missing coordinates become -1.0, so a null lat from the device lookup yields
        // lat = -1.0 rather than null.
        l18DeviceInfo.electric = deviceResult.electric
        l18DeviceInfo.lat = deviceResult.lat ?: -1.0
        l18DeviceInfo.lon = deviceResult.lon ?: -1.0
        l18DeviceInfo.imei = deviceResult.imei
        l18DeviceInfo.phl = deviceResult.phl
        l18DeviceInfo.sos = deviceResult.sos
        l18DeviceInfo.updateTime = deviceResult.updateTime
        return AlertAndJiAiDeviceSetting(alertConfig, l18DeviceInfo)
    }

    /**
     * Always sends exactly three slots in order. Omitted numbers default to empty strings, so
     * setting only phone1 sends [phone1, "", ""]. The imei sent is the shared field whichever
     * value isFamilyDevice has, as in every other method that branches on it.
     */
    suspend fun setSOSPhoneNumber(
        isFamilyDevice: Boolean,
        phone1: String = "",
        phone2: String = "",
        phone3: String = ""
    ) {
        postRequest(
            url = "/device/send/command",
            paramMap = hashMapOf(
                "cmd" to "BP12",
                "factory" to FACTORY,
                "imei" to if (isFamilyDevice) imei else imei,
                "params" to arrayListOf<String>(
                    phone1,
                    phone2,
                    phone3
                )
            ),
            cacheKey = false,
            cacheValid = false,
            cacheMode = CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE,
        ).toParser(object : ResultBodyParser<Any>() {}).await()
    }

    /**
     * The flag goes out as its decimal string in a one-element list, for example 1 becomes ["1"].
     * No range check is made on it here.
     */
    suspend fun setWhiteSwitch(flag: Int) {
        postRequest(
            url = "/device/send/command",
            paramMap = hashMapOf(
                "cmd" to "BP84",
                "factory" to FACTORY,
                "imei" to imei,
                "params" to arrayListOf(flag.toString())
            ),
            cacheKey = false,
            cacheValid = false,
            cacheMode = CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE,
        ).toParser(object : ResultBodyParser<Any>() {}).await()
    }

    suspend fun setWhiteListContact(contactList: List<JiAiSeriesContact>) {
        // A list longer than ten is cut to its first ten entries. The toString of
        // JiAiSeriesContact defines how each slot is written, so three contacts produce three
        // strings followed by seven empty ones.
        val params = ArrayList<String>()
        // The device takes exactly ten slots; unused slots are sent empty
        for (i in 0..9) {
            if (i < contactList.size) {
                params.add(contactList[i].toString())
            } else {
                params.add("")
            }
        }
        postRequest(
            url = "/device/send/command",
            paramMap = hashMapOf(
                "cmd" to "BP14",
                "factory" to FACTORY,
                "imei" to imei,
                "params" to params
            ),
            cacheKey = false,
            cacheValid = false,
            cacheMode = CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE,
        ).toParser(object : ResultBodyParser<Any>() {}).await()
    }

    /**
     * Parameters are the fixed string "8", then the interval in seconds, then the enable flag. The
     * flag comes last here, whereas setHrAndBPFrequency and setTempFrequency put it first.
     */
    suspend fun setLocationFrequency(isEnable: Int, second: Int, isFamilyDevice: Boolean) {
        postRequest(
            url = "/device/send/command",
            paramMap = hashMapOf(
                "cmd" to "BP34",
                "factory" to FACTORY,
                "imei" to if (isFamilyDevice) imei else imei,
                "params" to arrayOf("8",second.toString(),isEnable.toString())
            ),
            cacheKey = false,
            cacheValid = false,
            cacheMode = CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE,
        ).toParser(object : ResultBodyParser<Any>() {}).await()
    }

    /**
     * Sends an empty parameter array. It differs from resetSetting, reStartDevice and
     * remoteShutdown only in its command code.
     */
    suspend fun locateImmediately(isFamilyDevice: Boolean) {
        postRequest(
            url = "/device/send/command",
            paramMap = hashMapOf(
                "cmd" to "BP16",
                "factory" to FACTORY,
                "imei" to imei,
                "params" to arrayOf<String>(),
            ),
            cacheKey = false,
            cacheValid = false,
            cacheMode = CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE,
        ).toParser(object : ResultBodyParser<Any>() {}).await()
    }

    /**
     * Returns once the server answers. A failed request or an unparsable envelope surfaces to the
     * caller as an exception from await.
     */
    suspend fun resetSetting() {
        postRequest(
            url = "/device/send/command",
            paramMap = hashMapOf(
                "cmd" to "BP17",
                "factory" to FACTORY,
                "imei" to imei,
                "params" to arrayOf<String>(),
            ),
            cacheKey = false,
            cacheValid = false,
            cacheMode = CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE,
        ).toParser(object : ResultBodyParser<Any>() {}).await()
    }

    suspend fun reStartDevice() {
        postRequest(
            url = "/device/send/command",
            paramMap = hashMapOf(
                "cmd" to "BP18",
                "factory" to FACTORY,
                "imei" to imei,
                "params" to arrayOf<String>(),
            ),
            cacheKey = false,
            cacheValid = false,
            cacheMode = CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE,
        ).toParser(object : ResultBodyParser<Any>() {}).await()
    }

    suspend fun remoteShutdown() {
        postRequest(
            url = "/device/send/command",
            paramMap = hashMapOf(
                "cmd" to "BP31",
                "factory" to FACTORY,
                "imei" to imei,
                "params" to arrayOf<String>(),
            ),
            cacheKey = false,
            cacheValid = false,
            cacheMode = CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE,
        ).toParser(object : ResultBodyParser<Any>() {}).await()
    }

    /**
     * The index is sent as its decimal string with no range check here, so the caller must pass a
     * value the device accepts.
     */
    suspend fun setWorkPattern(patternIndex: Int) {
        postRequest(
            url = "/device/send/command",
            paramMap = hashMapOf(
                "cmd" to "BP33",
                "factory" to FACTORY,
                "imei" to imei,
                "params" to arrayOf(patternIndex.toString()),
            ),
            cacheKey = false,
            cacheValid = false,
            cacheMode = CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE,
        ).toParser(object : ResultBodyParser<Any>() {}).await()
    }

    /**
     * The flag is sent as a single decimal string, for example 0 becomes ["0"].
     */
    suspend fun setFallAlertSwitch(flag: Int, isFamilyDevice: Boolean) {
        postRequest(
            url = "/device/send/command",
            paramMap = hashMapOf(
                "cmd" to "BP76",
                "factory" to FACTORY,
                "imei" to imei,
                "params" to arrayOf(flag.toString()),
            ),
            cacheKey = false,
            cacheValid = false,
            cacheMode = CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE,
        ).toParser(object : ResultBodyParser<Any>() {}).await()
    }

    /**
     * The sensitivity level is passed through unchecked as a single decimal string.
     */
    suspend fun setFallAlertLevelOfSensitivity(level: Int, isFamilyDevice: Boolean) {
        postRequest(
            url = "/device/send/command",
            paramMap = hashMapOf(
                "cmd" to "BP77",
                "factory" to FACTORY,
                "imei" to if (isFamilyDevice) imei else imei,
                "params" to arrayOf(level.toString()),
            ),
            cacheKey = false,
            cacheValid = false,
            cacheMode = CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE,
        ).toParser(object : ResultBodyParser<Any>() {}).await()
    }

    /**
     * Builds three parameters: the switch flag, the count, and all alarms joined by "@" in list
     * order. Two alarms A and B give [switch, count, "A@B"], and an empty list sends "" as the
     * third entry. Nothing here derives count from the list, so the caller keeps the two
     * consistent.
     */
    suspend fun setAlarmClock(switchFlag: Int,count:Int, alarmClockList: List<JiAiAlarmClock>) {
        val params = ArrayList<String>()
        val content = StringBuilder()
        params.add(switchFlag.toString())
        params.add(count.toString())
        alarmClockList.forEachIndexed { index, jiAiAlarmClock ->
            content.append(jiAiAlarmClock.toString())
            // The separator goes only between items, so there is no trailing "@" after the last
            // alarm.
            if (index != alarmClockList.lastIndex) {
                content.append("@")
            }
        }
        params.add(content.toString())
        postRequest(
            url = "/device/send/command",
            paramMap = hashMapOf(
                "cmd" to "BP85",
                "factory" to FACTORY,
                "imei" to imei,
                "params" to params
            ),
            cacheKey = false,
            cacheValid = false,
            cacheMode = CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE,
        ).toParser(object : ResultBodyParser<Any>() {}).await()
    }

    /**
     * The enable flag comes first, then the interval in minutes, both as decimal strings.
     */
    suspend fun setHrAndBPFrequency(isEnable: Int, minute: Int, isFamilyDevice: Boolean) {
        postRequest(
            url = "/device/send/command",
            paramMap = hashMapOf(
                "cmd" to "BP86",
                "factory" to FACTORY,
                "imei" to if (isFamilyDevice) imei else imei,
                "params" to arrayOf(isEnable.toString(),minute.toString())
            ),
            cacheKey = false,
            cacheValid = false,
            cacheMode = CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE,
        ).toParser(object : ResultBodyParser<Any>() {}).await()
    }

    /**
     * Same parameter order as setHrAndBPFrequency, flag then minutes, differing only in the
     * command code.
     */
    suspend fun setTempFrequency(isEnable: Int, minute: Int, isFamilyDevice: Boolean) {
        postRequest(
            url = "/device/send/command",
            paramMap = hashMapOf(
                "cmd" to "BP87",
                "factory" to FACTORY,
                "imei" to if (isFamilyDevice) imei else imei,
                "params" to arrayOf(isEnable.toString(),minute.toString())
            ),
            cacheKey = false,
            cacheValid = false,
            cacheMode = CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE,
        ).toParser(object : ResultBodyParser<Any>() {}).await()
    }

    /**
     * Colons are stripped and the two times are joined by "@", so "22:30" and "07:00" become
     * "2230@0700". The times are not validated, and any other characters pass through unchanged.
     */
    suspend fun setSleepTime(isEnable: Int, startTime: String, endTime: String, isFamilyDevice: Boolean) {
        postRequest(
            url = "/device/send/command",
            paramMap = hashMapOf(
                "cmd" to "BP96",
                "factory" to FACTORY,
                "imei" to if (isFamilyDevice) imei else imei,
                "params" to arrayOf(isEnable.toString(),startTime.replace(":","") + "@" + endTime.replace(":",""))
            ),
            cacheKey = false,
            cacheValid = false,
            cacheMode = CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE,
        ).toParser(object : ResultBodyParser<Any>() {}).await()
    }

    /**
     * Sends a parameterless command. The four measure methods differ only in their command code.
     */
    suspend fun measureHrImmediately(isFamilyDevice: Boolean) {
        postRequest(
            url = "/device/send/command",
            paramMap = hashMapOf(
                "cmd" to "BPXL",
                "factory" to FACTORY,
                "imei" to if (isFamilyDevice) imei else imei,
                "params" to arrayOf<String>()
            ),
            cacheKey = false,
            cacheValid = false,
            cacheMode = CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE,
        ).toParser(object : ResultBodyParser<Any>() {}).await()
    }

    suspend fun measureTempImmediately(isFamilyDevice: Boolean) {
        postRequest(
            url = "/device/send/command",
            paramMap = hashMapOf(
                "cmd" to "BPXT",
                "factory" to FACTORY,
                "imei" to if (isFamilyDevice) imei else imei,
                "params" to arrayOf<String>()
            ),
            cacheKey = false,
            cacheValid = false,
            cacheMode = CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE,
        ).toParser(object : ResultBodyParser<Any>() {}).await()
    }

    suspend fun measureBPImmediately(isFamilyDevice: Boolean) {
        postRequest(
            url = "/device/send/command",
            paramMap = hashMapOf(
                "cmd" to "BPXY",
                "factory" to FACTORY,
                "imei" to if (isFamilyDevice) imei else imei,
                "params" to arrayOf<String>()
            ),
            cacheKey = false,
            cacheValid = false,
            cacheMode = CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE,
        ).toParser(object : ResultBodyParser<Any>() {}).await()
    }

    suspend fun measureSpo2Immediately(isFamilyDevice: Boolean) {
        postRequest(
            url = "/device/send/command",
            paramMap = hashMapOf(
                "cmd" to "BPXZ",
                "factory" to FACTORY,
                "imei" to if (isFamilyDevice) imei else imei,
                "params" to arrayOf<String>()
            ),
            cacheKey = false,
            cacheValid = false,
            cacheMode = CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE,
        ).toParser(object : ResultBodyParser<Any>() {}).await()
    }

    /**
     * Sends index then interval as decimal strings, in that order.
     */
    suspend fun setAtrialFibrillationMeasureSetting(isFamilyDevice: Boolean, index: Int, interval: Int) {
        postRequest(
            url = "/device/send/command",
            paramMap = hashMapOf(
                "cmd" to "BP60",
                "factory" to FACTORY,
                "imei" to if (isFamilyDevice) imei else imei,
                "params" to arrayOf(index.toString(),interval.toString())
            ),
            cacheKey = false,
            cacheValid = false,
            cacheMode = CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE,
        ).toParser(object : ResultBodyDataParser<Any>() {}).await()
    }

    /**
     * Parses a header plus "@"-separated alarm records with no network call. The first character
     * alone is the switch digit, and the records start after the first comma found at or after
     * index 2. For "1,2,a,b,3,4@c,d,5,6" the switch is 1, the search finds the comma at index 3,
     * and the rest yields JiAiAlarmClock("a","b",3,4) and JiAiAlarmClock("c","d",5,6).
     */
    fun getTotalAlarmClockByString(remindString: String): JiAiTotalAlarmClock {
        // An empty string throws from first(), and a non-digit first character throws
        // NumberFormatException. Only one character is read, so a multi-digit switch value would
        // be truncated.
        val switch = remindString.first().toString().toInt()
        // If no comma exists from index 2 onward, indexOf returns -1 and substring(0) parses the
        // whole string as alarm records.
        val firstIndex = remindString.indexOf(",", 2)
        val subString = remindString.substring(firstIndex + 1)
        val list = subString.split("@").map {
            val alarmClockSet = it.split(",")
            // Each record needs at least four comma-separated fields with integer third and fourth
            // fields. Fewer fields throw an index exception, and extra fields are ignored.
            JiAiAlarmClock(alarmClockSet[0], alarmClockSet[1], alarmClockSet[2].toInt(), alarmClockSet[3].toInt())
        }.toMutableList()
        return JiAiTotalAlarmClock(
            switch,
            list
        )
    }

    /**
     * Sends systolic, diastolic, age and sex in that fixed order as decimal strings.
     */
    suspend fun setBloodPressureCalibration(sBp: Int,dBp: Int,age:Int,sex: Int, isFamilyDevice: Boolean) {
        postRequest(
            url = "/device/send/command",
            paramMap = hashMapOf(
                "cmd" to "BPJZ",
                "factory" to FACTORY,
                "imei" to if (isFamilyDevice) imei else imei,
                "params" to arrayOf(sBp.toString(),dBp.toString(),age.toString(),sex.toString())
            ),
            cacheKey = false,
            cacheValid = false,
            cacheMode = CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE,
        ).toParser(object : ResultBodyParser<Any>() {}).await()
    }

    /**
     * A null or empty imei returns null without making a request. Otherwise tryAwait turns any
     * request or parse failure into null, so a null result can mean either no id or a failed
     * query. This call passes no cache arguments, so getRequest's defaults apply.
     */
    suspend fun shouldShowWhiteList(imei: String?): String? {
        if (imei.isNullOrEmpty()) {
            return null
        }
        return getRequest(
            url = "/device/qeury/number",
            paramMap = hashMapOf("imei" to imei),
        ).toParser(object : ResultBodyDataParser<String>() {}).tryAwait()
    }

    /**
     * The target imei goes into the URL path and phone and remark go into the body. The parsed
     * envelope is returned so the caller can inspect the server's answer.
     */
    suspend fun addWhiteListContact(phoneNumber: String, remark: String,isFamilyDevice:Boolean = false): ResultBodyData<Any> {
        return postRequest(
            url = "/device/add/address/book/${if (isFamilyDevice) imei else imei}",
            paramMap = hashMapOf(
                "phone" to phoneNumber,
                "remark" to remark,
            ),
            cacheKey = false,
            cacheValid = false,
            cacheMode = CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE,
        ).toParser(object : ResultBodyParser<Any>() {}).await()
    }

    /**
     * Only the phone numbers are sent. A contact whose whitenumber is null is sent as "000", so
     * the phones list keeps the same length as contacts.
     */
    suspend fun deleteWhiteListContact(contacts: List<FSeriesWhiteListContact>,isFamilyDevice: Boolean = false): ResultBodyData<Any> {
        return postRequest(
            url = "/device/del/address/book/${if (isFamilyDevice) imei else imei}",
            paramMap = hashMapOf(
                "phones" to contacts.map { it.whitenumber ?: "000" }
            ),
            cacheKey = false,
            cacheValid = false,
            cacheMode = CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE,
        ).toParser(object : ResultBodyParser<Any>() {}).await()
    }

    /**
     * Returns the parsed array as a list; a failure throws from await.
     */
    suspend fun queryAllWhiteListContact(isFamilyDevice: Boolean = false): List<FSeriesWhiteListContact> {
        return getRequest(
            url = "/device/query/address/book",
            paramMap = hashMapOf("imei" to if (isFamilyDevice) imei else imei),
            cacheKey = false,
            cacheValid = false,
            cacheMode = CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE,
        ).toParser(object : ResultBodyArrayParser<FSeriesWhiteListContact>() {}).await()
    }

    /**
     * Keeps only contacts whose delete_month is null or empty, preserving their order. A null
     * input gives an empty list rather than null.
     */
    fun queryValidWhiteListContact(list: List<FSeriesWhiteListContact>?): List<FSeriesWhiteListContact> {
        return list?.filter { it.delete_month.isNullOrEmpty() }?.toMutableList() ?: arrayListOf()
    }

    /**
     * The imei parameter, not the shared field, selects the device.
     */
    suspend fun queryECStatus(imei: String): CardECStatus? {
        return getRequest(
            url = "/recharge/lines/get-ecv5-real-status",
            paramMap = hashMapOf("imei" to imei),
            cacheKey = false,
            cacheValid = false,
            cacheMode = CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE,
        )
            .toParser(object : ResultBodyDataParser<CardECStatus>() {}).await()
    }

    /**
     * Like queryECStatus, this addresses the device by its parameter, but the return type is
     * non-null and it parses into CardECLink.
     */
    suspend fun getECLink(imei: String): CardECLink {
        return getRequest(
            url = "/recharge/lines/get-ecv5-real-links",
            paramMap = hashMapOf("imei" to imei),
            cacheKey = false,
            cacheValid = false,
            cacheMode = CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE,
        )
            .toParser(object : ResultBodyDataParser<CardECLink>() {}).await()
    }

    /**
     * Same null-on-empty and null-on-failure contract as shouldShowWhiteList, but the imei goes
     * into the URL path and the query map is empty.
     */
    suspend fun getCardActiveStatus(imei: String?): CardActiveStatus? {
        if (imei.isNullOrEmpty()) {
            return null
        }
        return getRequest(
            url = "/recharge/order/sim/state/${imei}",
            paramMap = hashMapOf(),
        ).toParser(object : ResultBodyDataParser<CardActiveStatus>() {}).tryAwait()
    }

    /**
     * Only null short-circuits. An empty string still sends the request, with nothing after the
     * final slash of the path.
     */
    suspend fun activateCard(imei: String?) {
        if (imei == null) {
            return
        }
        postRequest(
            url = "/recharge/order/active/order/${imei}",
            paramMap = hashMapOf(),
            cacheKey = false,
            cacheValid = false,
            cacheMode = CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE,
        ).toParser(object : ResultBodyDataParser<Any>() {}).await()
    }

    /**
     * A contact counts as pending deletion when state and delete_state are both 0 and
     * delete_request is 1. A null or empty list gives false.
     */
    fun hasPendingDeleteWhiteListTask(list: List<FSeriesWhiteListContact>?): Boolean {
        return list?.any { it.state == 0 && it.delete_state == 0 && it.delete_request == 1 } ?: false
    }

    /**
     * Uses the same state and delete_state test as hasPendingDeleteWhiteListTask but requires
     * delete_request to be 0. A null list gives false.
     */
    fun hasPendingAddWhiteListTask(list: List<FSeriesWhiteListContact>?): Boolean {
        return list?.any { it.state == 0 && it.delete_state == 0 && it.delete_request == 0 } ?: false
    }

    /**
     * Compares each delete_month with the current local year and month formatted as yyyy-MM. It
     * returns true when no contact matches, so both a null list and an empty list allow deletion.
     */
    fun canDeleteThisMonth(contacts: List<FSeriesWhiteListContact>?): Boolean {
        val currentMonth = TimeKit.toPatternString(Calendar.getInstance().timeInMillis, "yyyy-MM")
        return contacts?.none { it.delete_month == currentMonth } ?: true
    }

}
