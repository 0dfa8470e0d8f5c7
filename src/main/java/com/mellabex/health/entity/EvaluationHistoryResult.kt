/*
 * Immutable record of one questionnaire result, linking its name and pid to the score, advice,
 * images, createTime and userUid; no field is nullable.
 */
package com.mellabex.health.entity

data class EvaluationHistoryResult(
    val advice: String,
    val coverUrl: String,
    val createTime: Long,
    val evaluationBasis:String,
    val pictureUrl: String,
    val questionnaireName: String,
    val questionnairePid: Long,
    val score: Double,
    val subTitle: String,
    val title: String,
    val userUid: String
)
