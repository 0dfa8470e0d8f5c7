/*
 * Mutable holder of nullable display strings plus a jump type and JumpParams.
 */
package com.mellabex.health.entity

data class Evaluation(
    var title: String?,
    var subTitle: String?,
    var iconImg: String?,
    var bgImg: String?,

    var button: String?,
    var jumpType: String?,
    var params: JumpParams?
)
