/*
 * Sealed set of singleton product series, each pairing a device type code with a product string.
 */
package com.mellabex.health.entity

/**
 * @Description: 产品类型
 */


sealed class ProductType(val deviceTypeCode: Int, val product: String) {
    /**
     * 已淘汰的产品系列
     */
    object JiAifSeries : ProductType(500, "IBEN-L18")

    /**
     * 一线
     */
    object M3Series : ProductType(1000, "IBEN-A1000")

    /**
     * 后续产品系列
     */
    object MF2Series : ProductType(1500, "IBEN-MF2")

    /**
     * Carries code 2000, the highest here.
     */
    object i10Series : ProductType(2000, "GUANXIN-I10")
}
