package com.mellabex.health.entity

import com.zenlenix.jkit.JsonKit

/**
 * @param data JSON text, parsed on demand into the matching pack type
 */
data class ItemData(private val numberValue: Float?, private val data: String?, val analyseValue: String?, val recordTime: Long?) {

    /**
     * Each pack getter parses data again on every call, with nothing cached. It returns null only
     * when data is null; which pack type fits the text is up to the caller.
     */
    fun getTemperaturePack(): TemperaturePack? = if (data == null) null
    else JsonKit.getInstance().fromJson(data, TemperaturePack::class.java)

    fun getSpo2hPack(): Spo2hPack? =
        if (data == null) null else JsonKit.getInstance().fromJson(data, Spo2hPack::class.java)

    fun getBpPack(): BloodPressurePack? = if (data == null) null
    else JsonKit.getInstance().fromJson(data, BloodPressurePack::class.java)

    fun getSportPack(): SportPack? = if (data == null) null
    else JsonKit.getInstance().fromJson(data, SportPack::class.java)

    fun getBsPack(): BsPack? = if (data == null) null
    else JsonKit.getInstance().fromJson(data, BsPack::class.java)

    /**
     * getHba1c and getSleepSpo2h return numberValue directly, without parsing data.
     */
    fun getHba1c(): Float? = numberValue

    fun getWeightPack(): WeightPack? = if (data == null) null
    else JsonKit.getInstance().fromJson(data, WeightPack::class.java)

    fun getSleepSingle(): SleepDurationDailyPack? = if (data == null) null
    else JsonKit.getInstance().fromJson(data, SleepDurationDailyPack::class.java)

    fun getSleepMulti(): SleepDurationMultiDayPack? = if (data == null) null
    else JsonKit.getInstance().fromJson(data, SleepDurationMultiDayPack::class.java)

    fun getSleepSpo2h(): Float? = numberValue

    fun getHrPack(): HeartRatePack? = if (data == null) null
    else JsonKit.getInstance().fromJson(data, HeartRatePack::class.java)

    fun getPpgPack(): PPGStatisticMain? = if (data == null) null
    else JsonKit.getInstance().fromJson(data, PPGStatisticMain::class.java)

    /**
     * ECG data is read as HrStatisticCount, holding normal and abnormal counts.
     */
    fun getEcgPack(): HrStatisticCount? = if (data == null) null
    else JsonKit.getInstance().fromJson(data, HrStatisticCount::class.java)
}
