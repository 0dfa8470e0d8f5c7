package com.mellabex.health.entity

/**
 * @title: FavoriteArticle
 */
data class FavoriteArticle(
    val pid:Long,
    val articleDuid:String?,
    val content:String?,
    val contentType:Int,
    val covers:String?,
    val createTime:String?,
    val duid:String?,
    val link:String?,
    val pastTime:String?,
    val source:String?,
    val title:String?,
    val type:Int,
    var isCheck:Boolean = false
)
