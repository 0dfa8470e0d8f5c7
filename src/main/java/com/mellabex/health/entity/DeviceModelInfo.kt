/*
 * Holds the details of one device model as a data class, mostly nullable text, plus onlineStr,
 * which maps the connection state to a display string resource.
 */
package com.mellabex.health.entity

import com.mellabex.health.R
import com.mellabex.health.tools.forString

/**
 * Only state and voiceRemain are non-null Int, so the source data must supply them; every other
 * field accepts null.
 */
data class DeviceModelInfo(
        // 批次
        val batchId: String?,
        // 创建时间
        val createTime: String?,
        // 部门名称
        val deptName: String?,
        // 设备别名
        val deviceAlias: String?,
        // 设备介绍
        val deviceIntroduce: String?,
        // 设备型号
        val deviceModel: String?,
        // 设备名称
        val deviceName: String?,
        val duid: String?,
        val factoryName: String?,
        // 流量剩余
        val gprsRemain: String?,
        val helpLink: String?,
        val iccid: String?,
        // icon
        val iconPath: String?,
        // 昵称
        val nickName: String?,
        // 设备编号
        val number: String?,
        // 连接状态
        val online: Int?,
        val phone: String?,
        // 图片路径
        val picturePath: String?,
        // 产品名称
        val product: String?,
        // 协议模式
        val protocolMode: String?,
        // 状态
        val state: Int,

        val supplierDuid: String?,
        // 类型
        val type: String?,
        // 用户ID
        val uid: String?,
        // 用户名
        val userName: String?,
        val uuid: String?,
        val voiceRemain: Int,
        // 设备版本
        val deviceVersion:String?

        ) {
    /**
     * Recomputed on each read, it checks only whether online is null: any non-null value, zero
     * included, gives R.string.binded, and null gives R.string.no_connect.
     */
    val onlineStr get() = forString(if (online == null)  R.string.no_connect else R.string.binded)
}
