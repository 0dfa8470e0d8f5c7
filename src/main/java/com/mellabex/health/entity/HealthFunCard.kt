package com.mellabex.health.entity

import androidx.annotation.DrawableRes

/**
 * 健康功能的子卡片
 *
 * @param title 标题
 * @param subTitle 副标题
 * @param bgImgRes 背景图片资源
 * @param colorStr 背景色
 */
data class HealthFunCard(val title: String, val subTitle: String, @DrawableRes val bgImgRes: Int, val colorStr: String)
