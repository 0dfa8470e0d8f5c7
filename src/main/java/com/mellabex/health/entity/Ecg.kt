/*
 * Mutable holder for one ECG summary; ecgResult stays null until set, while the numeric averages
 * default to zero.
 */
package com.mellabex.health.entity

class Ecg {

    var duid: String = ""
    var ecgResult: Int? = null      //心律类型值

    // 平均心率
    var avgHeartRate: Double = 0.0
    var originSign: String? = null
    var avgHrv: Double = 0.0
    var startTime: Long = 0     // 毫秒
    var avgQt: Double = 0.0
    var frequency: Int = 0      // Hz
    var duration: Int = 0       // 秒
}
