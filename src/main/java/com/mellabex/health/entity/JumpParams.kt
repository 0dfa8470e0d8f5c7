package com.mellabex.health.entity

/**
* 跳转问卷需要携带的参数
* */
class JumpParams(val questionnaire: Long,
                 val appModule: String?,
                 val url: String?,
                 val title: String?,
                 val longParam1: Long,
                 val longParam2: Long,
                 val stringParam1: String,
                 val stringParam2: String) {
}
