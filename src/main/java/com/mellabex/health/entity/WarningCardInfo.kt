package com.mellabex.health.entity

/**
 * All fields default to null, so the no-argument constructor yields an empty card.
 */
data class WarningCardInfo(
    var healthStatus: String? = null,//(string, optional): 疾病健康管理状态 ,
    var riskAssessmentDate: String? = null,//(string, optional): 最近一次健康测评时间 ,
    var riskInterpret: String? = null,//(string, optional): 综合风险评估 ,
    var riskList: List<String>? = null,//(Array[string], optional): 疾病风险列表 ,
    var uid: String? = null,//(string, optional): 会员用户标识 ,
    var messageBoxVo: DynamicCardInfo? = null,//消息
)
