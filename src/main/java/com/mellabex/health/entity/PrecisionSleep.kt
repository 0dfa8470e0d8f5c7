package com.mellabex.health.entity

/**
 * @Description: 数据库定义的精准睡眠
 */
class PrecisionSleep : BasicSleep() {
    // 精准睡眠标识

    var sleepTag: Int = 0

    // 睡醒指数（分数）
    var wakeupScore: Int = 0

    // 深睡质量（分数）
    var deepScore: Int = 0

    // 睡眠效率（分数）
    var sleepEfficiencyScore: Int = 0

    // 入睡速度（分数）
    var fallAsleepScore: Int = 0

    // 睡眠时长（分数）
    var sleepTimeScore: Int = 0

    // 退出睡眠转换次数
    var exitSleepMode: Int = 0

    // 退出睡眠是否REM(21:REM睡眠)
    var sleepMode: Int = 0

    // 首次深睡时间(入睡时间到第一次深睡时间),单位：分钟
    var remSleepTime: Int = 0

    // 首次深睡时长,单位：分钟
    var firstDeepDuration: Int = 0

    //醒来时长(睡眠期间体动剔除后-REM,正常范围0~120)：单位：分
    var wakeupDuration: Int = 0

    //醒来期间深睡平均值(低于27:1,大于等于27：0)
    var wakeupDeepAvg: Int = 0

    // 低于或等于1的时长（睡眠最沉的时刻的持续时长）
    var onePointDuration: Int = 0

    // 睡眠类型（0:平躺120分钟(early) 1: 平躺90分钟(ontime) 2: 平躺60分钟(dead)）
    var sleepType: Int = 0

    // 辅睡失眠标识：0-正常；1-亚健康失眠；2-期待性失眠；3-IV期神经障碍性失眠
    var insomniaTag: Int = 0

    // 失眠评分 [1,100]
    var insomniaScore: Int = 0

    // 失眠次数 [0,100]
    var insomniaTimes: Int = 0

    // 最长持续时间 单位:分
    var insomniaLength: Int = 0

    // 失眠详情
    var insomniaDetail: String? = null

    // 开始入睡时间
    var startInsomniaTime: Long = 0

    // 结束入睡时间
    var stopInsomniaTime: Long = 0

    /**
     * Stored on its own; nothing here keeps it consistent with stopInsomniaTime minus
     * startInsomniaTime.
     */
    var insomniaDuration: Int = 0


    /**
     * Null until assigned, so readers must handle an absent source.
     */
    var sleepSource: String? = null


    /**
     * Defaults to 0, so an unset value reads the same as a stored 0.
     */
    var last: Int = 0


    var next: Int = 0
}
