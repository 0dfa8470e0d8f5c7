package com.mellabex.health.entity

/**
 * Only duid, readState and unReadNum are var, so read status and unread count can change after
 * loading.
 */
data class ReplyMessage(
    val pid: Long,
    val articleCovers: String?,
    val articleDuid: String?,        // 咨询贴id
    val avatar: String?,             //家族头像
    val commentDuid: String?,        //   被回复的评论id
    val content: String?,            // 评论的内容
    val createTime: String?,         //  yyyy-MM-dd HH:mm:ss
    val createTimeStamp: Long,       // 时间戳
    val findArticleDuid: String?,    // 发现贴id
    val nickName: String?,           //家族名称
    val replyUserName: String?,      //回复人昵称
    var duid: String,                //Long 类型，String 传输
    var readState: Int,              //已读:1 未读:2
    var unReadNum: Int               //未读数
)
