/*
 * Holds a device's settings snapshot: measurement start flags, battery level, position and how it
 * was obtained, contact and SOS strings, whitelist mode, fall and sleep options, and
 * blood-pressure calibration values. equals and hashCode are written out by hand over the same 23
 * fields in the same order, so the two always agree. Nullable string fields add 0 to the hash when
 * null.
 */
package com.mellabex.health.entity

/**
 * copy and the componentN functions follow this constructor order. toString is not overridden, so
 * the generated data-class form lists every field.
 */
data class JiAiSeriesDeviceSettings(
    var bldstart:Int,
    var hrstart:Int,
    var wdstart:Int,
    var imei:String?,
    var electric:Int,
/*
imei
electric	电量
lat	纬度
location   位置获取方式  0 代表WiFi  1 代表GPS  2 代表基站'
lon	经度
remind2	找手机的提醒模式
phl	通讯录字符串
sos	fk3007版本的sos字符串为"SOS,1,号码1#号码2#号码3#号码4#号码5"
white	白名单 1-在留守号码里不发短信给手表  2 在留守号码里不打电话给手表  3 留守号码在白名单
workMode	工作模式
fallDown  摔倒预警
fallSensitive  摔倒灵敏度
updateTime  手表同步数据时间
sleepTimeStart 睡眠开始时间
sleepTimeEnd   睡眠结束时间
sleepSwitch   睡眠开关
gpsswitch   谷歌定位0/1
*/

    var lat:Double,
    var location:Int,
    var lon:Double,
    var remind2:String,
    var phl:String?,
    var sos:String?,
    var white:Int,
    var workMode:Int,
    var fallDown:Int,
    var fallSensitive:Int,
    var updateTime:String?,
    var sleepTimeStart:String?,
    var sleepTimeEnd:String?,
    var sleepSwitch:String?,
    var gpsswitch:Int,
    /**
     * 设备校准参数
     */
    var calibrateSbp:Double,
    var calibrateDbp:Double,
    var rristart:Int

) {

    /**
     * Each field is compared in turn and the first mismatch returns false. A new constructor field
     * must be added here and to hashCode, or two settings that differ only in that field will
     * compare equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is JiAiSeriesDeviceSettings) return false

        if (bldstart != other.bldstart) return false
        if (hrstart != other.hrstart) return false
        if (wdstart != other.wdstart) return false
        if (imei != other.imei) return false
        if (electric != other.electric) return false
        // The Double fields lat, lon, calibrateSbp and calibrateDbp are compared with equals()
        // rather than ==. This matches the Double.hashCode() used for them in hashCode.
        if (!lat.equals(other.lat)) return false
        if (location != other.location) return false
        if (!lon.equals(other.lon)) return false
        if (remind2 != other.remind2) return false
        if (phl != other.phl) return false
        if (sos != other.sos) return false
        if (white != other.white) return false
        if (workMode != other.workMode) return false
        if (fallDown != other.fallDown) return false
        if (fallSensitive != other.fallSensitive) return false
        if (updateTime != other.updateTime) return false
        if (sleepTimeStart != other.sleepTimeStart) return false
        if (sleepTimeEnd != other.sleepTimeEnd) return false
        if (sleepSwitch != other.sleepSwitch) return false
        if (gpsswitch != other.gpsswitch) return false
        if (!calibrateSbp.equals(other.calibrateSbp)) return false
        if (!calibrateDbp.equals(other.calibrateDbp)) return false
        if (rristart != other.rristart) return false

        return true
    }

    /**
     * Starts from bldstart and folds in each later field as result = 31 * result + fieldHash. Int
     * overflow wraps silently, which is harmless for a hash.
     */
    override fun hashCode(): Int {
        var result = bldstart
        result = 31 * result + hrstart
        result = 31 * result + wdstart
        // A null imei contributes 0, so two settings that both have a null imei hash alike at this
        // step.
        result = 31 * result + (imei?.hashCode() ?: 0)
        result = 31 * result + electric
        result = 31 * result + lat.hashCode()
        result = 31 * result + location
        result = 31 * result + lon.hashCode()
        result = 31 * result + remind2.hashCode()
        result = 31 * result + (phl?.hashCode() ?: 0)
        result = 31 * result + (sos?.hashCode() ?: 0)
        result = 31 * result + white
        result = 31 * result + workMode
        result = 31 * result + fallDown
        result = 31 * result + fallSensitive
        result = 31 * result + (updateTime?.hashCode() ?: 0)
        result = 31 * result + (sleepTimeStart?.hashCode() ?: 0)
        result = 31 * result + (sleepTimeEnd?.hashCode() ?: 0)
        result = 31 * result + (sleepSwitch?.hashCode() ?: 0)
        result = 31 * result + gpsswitch
        result = 31 * result + calibrateSbp.hashCode()
        result = 31 * result + calibrateDbp.hashCode()
        result = 31 * result + rristart
        return result
    }




}
