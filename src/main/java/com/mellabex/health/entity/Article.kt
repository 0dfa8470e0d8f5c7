/*
 * Carries one article's identifiers, content, media and timing; only pid, contentType and type are
 * non-null.
 */
package com.mellabex.health.entity

class Article(
    val pid: Long,
    val articleDuid: String?,
    val content: String?,
    val contentType: Int,
    val covers: String?,
    val createTime: String?,
    val duid: String?,
    val link: String?,
    val pastTime: String?,
    val source: String?,
    val title: String?,
    val type: Int,
) {

}
