package com.mellabex.health.entity

/**
 * 首页卡片管理
 */
data class CardModule(
    // 卡片标识 1 病历卡 102 体温卡 103 血压卡 104 血糖卡
    var uid: String, // 010 睡眠 140 血氧 141 血氧
    var cardBg: String? = null,
    var cardImg: String? = null,
    var cardType: String = "",
    var cardName: String = "",
    var cardSubName: String = "",
    var cardData: CardData? = null,
    // 排序
    var orderNum: Int,
    // 0 隐藏 1 显示
    var visible: Int
) {

    /**
     * 是否可见
     */
    val isVisible: Boolean
        get() = visible == 1

    /**
     * 设置可见性
     */
    fun setVisible(value: Boolean) {
        // Writes only 0 or 1; isVisible treats any value but 1 as hidden.
        visible = if (value) 1 else 0
    }


    /**
     * Inner class, so each CardData needs an enclosing CardModule to be built.
     */
    inner class CardData(
        var uid: String? = null,
        val recordTime: Long,

        // 主数据
        // 血压特殊 120/80  血糖 8.2 睡眠 22102318 5
        val data: String?,

        // 记录数值 血压值3=充盈压
        val value1: Double,
        val value2: Double,
        val value3: Double,

        // 用于展示不好统一的数据，如血压值格式化，静息心率
        val analyseData: String?
    )
}
