/*
 * Mutable holder for one control target; uid, targetData, its unit, jsonData, value1 and value2
 * may be null.
 */
package com.mellabex.health.entity

data class ControlTarget(
    var uid: String?,
    var recordTime: Long,//记录时间
    var type: String,//类型
    var name: String,//名称
    var targetData: String?,//目标数据
    var targetDataUnit: String?,//目标数据单位
    var jsonData: String?,
    var value1: Double?,
    var value2: Double?
)
