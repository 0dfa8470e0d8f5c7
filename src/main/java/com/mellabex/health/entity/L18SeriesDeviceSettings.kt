package com.mellabex.health.entity

/**@tips L18系列手表设备显示设置*/
data class L18SeriesDeviceSettings(

    /**血压监测 0 打开 1 关闭*/
    var bldstart: Int,

    /**心率检测 0 打开 1 关闭*/
    var hrstart: Int,

    /**智能防丢 0 打开 1 关闭*/
    var wdstart: Int,

    /**IMEI*/
    var imei: String?,

    /**全屏低电提醒 0 打开 1 关闭*/
    var electric: Int,

    var lat: Double,

    /**IMEI绑定标志位 0 未绑定 1登录账号已绑定 2登录账号未绑定*/
    var location: Int,

    var lon: Double,

    var remind2: String,

    /**设备号*/
    var phl: String?,
    var sos: String?,

    /**绑定白名单 0 未开启 1 开启*/
    var white: Int,

    /**运动模式*/
    var workMode: Int,

    /**跌倒提醒 0 打开 1 关闭*/
    var fallDown: Int,

    /**跌倒灵敏度  1 灵敏 2 普通 3 忽略*/
    var fallSensitive: Int,

    /**更新时间*/
    var updateTime: String?,

    /**睡眠时间 睡眠开启时间*/
    var sleepTimeStart: String?,

    /**睡眠时间 睡眠结束时间*/
    var sleepTimeEnd: String?,

    /**睡眠时间开关 0：关闭 1：开启*/
    var sleepSwitch: String?,

    /**定位频率*/
    var gpsswitch: Int,

    /**净血压收缩压校准值*/
    var calibrateSbp: Double,

    /**净血压舒张压校准值*/
    var calibrateDbp: Double,

    /**抬腕亮屏 0 打开 1 关闭*/
    var rristart: Int
)
