/*
 * Sends commands for a device, identified by the shared imei, to a backend and reports whether
 * each was accepted. Each public function passes a command code to sendCmd, plus one key and value
 * for settings. sendCmd builds a nested request body, posts it, waits, and returns true only when
 * the reply code is 200.
 */
package com.mellabex.health.module.device.mf2

import com.mellabex.health.network.ResultBodyParser
import com.mellabex.health.network.postRequest
import kotlinx.coroutines.delay
import rxhttp.toParser
import rxhttp.tryAwait

object MF2NetworkService {

    private const val FACTORY = "MF2"
    /**
     * Read on each send rather than captured, so it must be assigned before any command, and
     * changing it sends later commands elsewhere.
     */
    var imei = ""

    suspend fun locateNow() = sendCmd("BP50")
    suspend fun setLocation(second: Int) = sendCmd("BP34", "location", second)

    suspend fun measureHrNow() = sendCmd("BPXL")
    suspend fun setHrInterval(second: Int) = sendCmd("BP89", "hrtstart", second)

    suspend fun measureSpo2hNow() = sendCmd("BPXZ")
    /**
     * The interval and alert share command BP86; only the userConfig key differs.
     */
    suspend fun setSpo2hInterval(second: Int) = sendCmd("BP86", "oxstart", second)
    suspend fun setSpo2hAlert(alert: Int) = sendCmd("BP86", "spo2Min", alert)

    suspend fun measureTempNow() = sendCmd("BPXT")
    suspend fun setTempInterval(second: Int) = sendCmd("BP87", "wdstart", second)

    suspend fun measureHRVNow() = sendCmd("BP48")
    suspend fun setHRVInterval(second: Int) = sendCmd("BP90", "hrvstart", second)

    suspend fun measurePPGNow() = sendCmd("BP49")
    suspend fun setPPGInterval(second: Int) = sendCmd("BP90", "ppgstart", second)

    suspend fun setUploadInterval(second: Int) = sendCmd("BP88", "bldstart", second)

    suspend fun setPhlList(phlList: List<String>) = sendCmd("BP14", "phlList", phlList)

    suspend fun setSos(sos: String) = sendCmd("BP12", "sos", sos)

    suspend fun setReminds(reminds: String) = sendCmd("BP85", "remind2", reminds)

    suspend fun setFallAlert(enable: Int) = sendCmd("BP76", "fallDown", enable)
    suspend fun setFallAlertSensitive(level: Int) = sendCmd("BP76", "fallSensitive", level)

    suspend fun findDevice() = sendCmd("BP53")
    suspend fun restart() = sendCmd("BP52")
    suspend fun resumeFactory() = sendCmd("BP54")
    suspend fun remoteShutdown() = sendCmd("BP51")

    private suspend fun sendCmd(cmd: String, key: String? = null, value: Any? = null): Boolean {
        val params = HashMap<String, Any>()
        params["imei"] = imei
        // Commands without a setting leave key and value null, so userConfig then holds a
        // null-to-null entry beside imei.
        params["userConfig"] = hashMapOf<String?, Any?>("imei" to imei, key to value)
        params["sendBody"] = hashMapOf("imei" to imei, "cmd" to cmd, "factory" to FACTORY)
        // tryAwait yields null instead of throwing when the request or parsing fails.
        val data = postRequest("/device/send/command", params)
            .toParser(object : ResultBodyParser<Any>() {})
            .tryAwait()
        // Runs after every request, failed or not, so each call takes at least 1.2 s.
        delay(1200)
        // A null result or any code other than 200 gives false.
        return data != null && data.code == 200
    }

}
