/*
 * Holds one device's record as a data class, with a getter that derives the update time in epoch
 * milliseconds from the optional updateTime text.
 */
package com.mellabex.health.entity

import com.mellabex.health.tools.changeTimeToStamp

/**
 * updateTimeInMillis is recomputed on each read: a null updateTime gives 0L, otherwise the text
 * goes to changeTimeToStamp with the pattern yyyy-MM-dd HH:mm:ss.
 */
data class DeviceInfoData(
        val imei: String,
        val supplierDuid: String? ,
        // 设备型号ID
        val deviceModelDuid: String,
        // 协议模式
        val protocolMode: Int,
        val mac: String? ,
        // 设备状态
        val state: Int,
        // 经度
        val lon: Double?,
        // 纬度
        val lat: Double?,
        // 哪一批
        val batchId: String? ,
        // 设备编号
        val number: String? ,
        // 设备连接状态
        val online: Int? ,
        // 电量
        val electric: Int,
        val phl: String? ,
        val sos: String? ,
        val updateTime: String?
) {

    // 更新时间
    val updateTimeInMillis: Long get() = if (updateTime == null) 0L else changeTimeToStamp(updateTime, "yyyy-MM-dd HH:mm:ss")

}
