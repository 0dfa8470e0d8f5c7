/*
 * Models one health card record and turns its raw JSON data string into typed values on demand.
 * The two color properties map warnFlag to a text color and a background color. Each list getter,
 * and sportStatisticVo, parses the same data string into a different type the first time it is
 * read and caches the result in its backing field. Any parsing failure leaves null, so the next
 * read parses again. CardData is an inner class whose own sportStatisticVo works the same way on
 * its own data string.
 */
package com.mellabex.health.entity

import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.zenlenix.jkit.JsonKit
import com.mellabex.health.R
import com.mellabex.health.tools.forColor

data class CardModuleX(
   var uid: String,
   var recordTime: Long,
   var cardType: String,
   var cardName: String,
   var cardSubName: String,
   var cardBg: String,
   var cardImg: String?,
   var cardData: CardData?,
   var data: String?,
   var label: String?,
   var warnFlag: Int?,
   var valuePrefix: String?,
   var value: String?, //平均值
    var valueSuffix: String?,
   var orderNum: Int,
   var visible: Int,
   val analyseData: String, //分析数据（min,max）
   val link: String
) {
    val labelColor: Int
        get() = when (warnFlag) {
            0 -> forColor(R.color.label_normal)
            1 -> forColor(R.color.label_error)
            else -> forColor(R.color.transparent)
        }

    val labelBgColor: Int
        get() = when (warnFlag) {
            0 -> forColor(R.color.label_normal_bg)
            1 -> forColor(R.color.label_error_bg)
            else -> forColor(R.color.transparent)
        }



    //    以下列表首次读取时从 data 解析，解析失败时为 null
    var tempListVo: List<Temperature>? = null
        get() {
            // Only a successful parse stays cached. After a failure, or after a caller assigns
            // null, the field is null again and the next read re-parses data.
            if (field == null) {
                try {
                    // If data is null, data!! throws NullPointerException. If the JSON is not an
                    // array, asJsonArray throws. The catch below handles both, so the getter
                    // returns null in either case.
                    val element: JsonElement = JsonParser.parseString(data!!)
                    field = ArrayList<Temperature>().apply {
                        element.asJsonArray.forEach {
                            // Each array element is converted on its own. If one bad element
                            // throws, the whole list is discarded, not just that element.
                            add(JsonKit.getInstance().fromJson(it, Temperature::class.java))
                        }
                    }
                } catch (e: Exception) {
                    // The exception is swallowed and not logged, so callers see only null.
                    field = null
                }
            }
            return field
        }

    var hrListVo: List<HeartRate>? = null
        get() {
            if (field == null) {
                try {
                    val element: JsonElement = JsonParser.parseString(data!!)
                    field = ArrayList<HeartRate>().apply {
                        element.asJsonArray.forEach {
                            add(JsonKit.getInstance().fromJson(it, HeartRate::class.java))
                        }
                    }
                } catch (e: Exception) {
                    field = null
                }
            }
            return field
        }

    var bpListVo: List<BloodPressure>? = null
        get() {
            if (field == null) {
                try {
                    val element: JsonElement = JsonParser.parseString(data!!)
                    field = ArrayList<BloodPressure>().apply {
                        element.asJsonArray.forEach {
                            add(JsonKit.getInstance().fromJson(it, BloodPressure::class.java))
                        }
                    }
                } catch (e: Exception) {
                    field = null
                }
            }
            return field
        }


    var spo2hListVo: List<Spo2h>? = null
        get() {
            if (field == null) {
                try {
                    val element: JsonElement = JsonParser.parseString(data!!)
                    field = ArrayList<Spo2h>().apply {
                        element.asJsonArray.forEach {
                            add(JsonKit.getInstance().fromJson(it, Spo2h::class.java))
                        }
                    }
                } catch (e: Exception) {
                    field = null
                }
            }
            return field
        }

    /**
     * Unlike the getters above, this one and weightListVo expose a MutableList. Edits a caller
     * makes change the cached list that later reads return.
     */
    var sleepListVo: MutableList<BasicSleep>? = null
        get() {
            if (field == null) {
                try {
                    val element: JsonElement = JsonParser.parseString(data!!)
                    field = ArrayList<BasicSleep>().apply {
                        element.asJsonArray.forEach {
                            add(JsonKit.getInstance().fromJson(it, BasicSleep::class.java))
                        }
                    }
                } catch (e: Exception) {
                    field = null
                }
            }
            return field
        }

    //    运动统计，从 data 解析
    var sportStatisticVo: SportStatistics? = null
        get() {
            if (field == null) {
                try {
                    // Unlike the list getters, this parses the whole data string as one object
                    // rather than as an array.
                    field =  JsonKit.getInstance().fromJson(data!!, SportStatistics::class.java)
                } catch (e: Exception) {
                    field = null
                }
            }
            return field
        }



    var weightListVo: MutableList<WeightItem>? = null
        get() {
            if (field == null) {
                try {
                    val element: JsonElement = JsonParser.parseString(data!!)
                    field = ArrayList<WeightItem>().apply {
                        element.asJsonArray.forEach {
                            add(JsonKit.getInstance().fromJson(it, WeightItem::class.java))
                        }
                    }
                } catch (e: Exception) {
                    field = null
                }
            }
            return field
        }



    /**
     * Being inner, each CardData holds a reference to its enclosing CardModuleX, so it can only be
     * created from an existing outer instance.
     */
    inner class CardData(
        var uid: String? = null,
        val recordTime: Long,
        val data: String?,
        val value1: Double,
        val value2: Double,
        val value3: Double,
        val analyseData: String?,
        val healthStatusColor: Int,
        val gradeCode: Int,
    ) {
            //    运动统计，从 data 解析
        var sportStatisticVo: SportStatistics? = null
            get() {
                if (field == null) {
                    try {
                        // This reads CardData's own data, not the outer record's data. A null
                        // value there is caught, so the getter returns null.
                        field =  JsonKit.getInstance().fromJson(data!!, SportStatistics::class.java)
                    } catch (e: Exception) {
                        field = null
                    }
                }
                return field
            }

          }

}
