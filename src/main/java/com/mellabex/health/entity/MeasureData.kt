package com.mellabex.health.entity

/**
 * recordTime has no default, so every caller must pass it; all other fields are optional.
 */
data class MeasureData(
    //i2, 血氧 i4, 体温 i8, 血压 q1, 体脂 q2, 血糖 q4, 尿酸 重量q64 q65
    var measureItemType: String? = null,

    //测量模式：1手动2连续
    var measureMode: Int = 0,
    var object1: Any? = null,
    var object2: Any? = null,
    //测量时间
    var recordTime: Long,

    //json {dt: "2021-03-27 12:03:19", sr: 10, v: []}
    var series: String? = null,
    var uid: String? = null,//数据db id
    var value1: Double? = null,//主值
    var value2: Double? = null,//次值
    var value3: Double? = null,//最值
    var value4: Double? = null//估值
)
