package com.mellabex.health.entity

//"operationDate": 手术日期
//"operation": 手术名称
//"operationDuid" 手术的unique id
data class Surgery(
    val operation: String?,
    val operationDate: String?,
    val operationDuid: String?
)
