/*
 * Builds device commands for the MF3 device, posts them to "/device/send/command" and reads a
 * Boolean result from the response. Six of the seven setters go through sendCmd, which puts a
 * config map inside a nested dataJson envelope. setLocationInterval builds its own envelope
 * instead. Every request reads the shared mutable tempImei when it is built, so that value must be
 * set before any command is sent.
 */
package com.mellabex.health.module.device.mf3

import com.mellabex.health.network.ResultBodyDataParser
import com.mellabex.health.network.postRequest
import rxhttp.toParser
import rxhttp.wrapper.cahce.CacheMode

object MF3NetworkService {
    private const val ident = 762250

    // tmp
    var tempImei = "864688050069324"
    val intervalList = mutableListOf(10,20,30,60,120)

    /**
     * The three measure setters send the same type, "deviceMeasuringFrequency", and differ only in
     * the config key. For example, setSpo2MeasureSetting(60) sends configs = {upBO: {interval:
     * 60}}.
     */
    suspend fun setSpo2MeasureSetting(interval: Int): Boolean {
        return sendCmd("deviceMeasuringFrequency"){
            it["upBO"] = hashMapOf("interval" to interval)
        }
    }

    suspend fun setTempMeasureSetting(interval: Int): Boolean {
        return sendCmd("deviceMeasuringFrequency"){
            it["upBodyTemperature"] = hashMapOf("interval" to interval)
        }
    }

    suspend fun setHrMeasureSetting(interval: Int): Boolean {
        return sendCmd("deviceMeasuringFrequency"){
            it["upHeartRate"] = hashMapOf("interval" to interval)
        }
    }

    /**
     * The switch value is sent unchanged under the "deviceConfig" type, with no range check.
     */
    suspend fun setContinuousSpo2hSwitch(switch: Int): Boolean {
        return sendCmd("deviceConfig"){
            it["ContinuousBOCheck"] = switch
        }
    }

    suspend fun setContinuousHrSwitch(switch: Int): Boolean {
        return sendCmd("deviceConfig"){
            it["ContinuousHRSwitch"] = switch
        }
    }

    /**
     * Unlike sendCmd, this puts intervalTime directly in data rather than in configs. Its only
     * timestamp sits in data and is in milliseconds, not seconds. It also uses a cache mode that
     * may return a cached response when the network call fails.
     */
    suspend fun setLocationInterval(interval: Int): Boolean {
        val dataJson = hashMapOf<String,Any>(
            "type" to "locationInterval",
            "ident" to ident,
            "ref" to "s:down",
            "imei" to tempImei,
            "data" to hashMapOf(
                "type" to "locationInterval",
                "imei" to tempImei,
                "intervalTime" to interval,
                "timestamp" to System.currentTimeMillis()
            ),
        )
        val params = hashMapOf<String,Any>(
            "imei" to tempImei,
            "dataJson" to dataJson
        )
        val request = postRequest("/device/send/command", params, false, false,
            CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE)
        return request.toParser(object : ResultBodyDataParser<Boolean>() {}).await()
    }

    suspend fun setContinuousTempSwitch(switch: Int): Boolean {
        return sendCmd("deviceConfig") {
            it["ContinuousHRSwitch"] = switch
        }
    }

    // Wraps the configs filled in by setConfigParams into a device command and posts it
    private suspend fun sendCmd(type: String, setConfigParams: (HashMap<String, Any>) -> Unit): Boolean {
        // The time is cut to whole seconds, so 12345 ms becomes 12. That one value is used for
        // both the outer and the inner timestamp.
        val timestamp = System.currentTimeMillis() / 1000
        val dataJson = hashMapOf<String,Any>(
            "type" to type,
            "ident" to ident,
            "ref" to "s:down",
            "imei" to tempImei,
            "timestamp" to timestamp,
            "data" to hashMapOf(
                "type" to type,
                "imei" to tempImei,
                "configs" to hashMapOf<String,Any>().apply{
                    // The caller's lambda fills the configs map here, before the map is placed
                    // into data.
                    setConfigParams(this)
                },
                "timestamp" to timestamp
            ),
        )
        val params = hashMapOf<String,Any>(
            "imei" to tempImei,
            "dataJson" to dataJson
        )
        // This cache mode only uses the network, so the result always comes from this command.
        val request = postRequest("/device/send/command", params, false, false,
            CacheMode.ONLY_NETWORK)
        return request.toParser(object : ResultBodyDataParser<Boolean>() {}).await()
    }

}
