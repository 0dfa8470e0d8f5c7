package com.mellabex.health.entity

import com.zenlenix.jkit.JsonKit

/**
 * @param data JSON text, parsed on demand into the matching pack type
 */
data class ItemData(private val numberValue: Float?, private val data: String?, val analyseValue: String?, val recordTime: Long?) {

    /**
     * Each pack property parses data again on every call, with nothing cached. It returns null only
     * when data is null; which pack type fits the text is up to the caller.
     */
    val temperaturePack: TemperaturePack? get() = if (data == null) null
    else JsonKit.getInstance().fromJson(data, TemperaturePack::class.java)

    val spo2hPack: Spo2hPack? get() =
        if (data == null) null else JsonKit.getInstance().fromJson(data, Spo2hPack::class.java)

    val bpPack: BloodPressurePack? get() = if (data == null) null
    else JsonKit.getInstance().fromJson(data, BloodPressurePack::class.java)

    val sportPack: SportPack? get() = if (data == null) null
    else JsonKit.getInstance().fromJson(data, SportPack::class.java)

    val bsPack: BsPack? get() = if (data == null) null
    else JsonKit.getInstance().fromJson(data, BsPack::class.java)

    /**
     * hba1c and sleepSpo2h return numberValue directly, without parsing data.
     */
    val hba1c: Float? get() = numberValue

    val weightPack: WeightPack? get() = if (data == null) null
    else JsonKit.getInstance().fromJson(data, WeightPack::class.java)

    val sleepSingle: SleepDurationDailyPack? get() = if (data == null) null
    else JsonKit.getInstance().fromJson(data, SleepDurationDailyPack::class.java)

    val sleepMulti: SleepDurationMultiDayPack? get() = if (data == null) null
    else JsonKit.getInstance().fromJson(data, SleepDurationMultiDayPack::class.java)

    val sleepSpo2h: Float? get() = numberValue

    val hrPack: HeartRatePack? get() = if (data == null) null
    else JsonKit.getInstance().fromJson(data, HeartRatePack::class.java)

    val ppgPack: PPGStatisticMain? get() = if (data == null) null
    else JsonKit.getInstance().fromJson(data, PPGStatisticMain::class.java)

    /**
     * ECG data is read as HrStatisticCount, holding normal and abnormal counts.
     */
    val ecgPack: HrStatisticCount? get() = if (data == null) null
    else JsonKit.getInstance().fromJson(data, HrStatisticCount::class.java)
}
