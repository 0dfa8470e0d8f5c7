/*
 * Describes one sub-module entry as a dictionary part (type, image, background, names, order) plus
 * optional recorded data. ItemData keeps the raw data string and exposes four lazily parsed views
 * of it: heart-rate, blood-pressure and sleep lists built element by element from a JSON array,
 * and a four-row PPG summary built from one PPGStatisticMain object. Each view caches its own
 * result and yields null when parsing fails.
 */
package com.mellabex.health.entity

import com.google.gson.JsonParser
import com.zenlenix.jkit.JsonKit
import com.mellabex.health.R
import com.mellabex.health.tools.forString
import java.util.Locale

data class SubModule(
    var itemDict: ItemDict,
    var itemData: ItemData? = null
) {

    /**
     * Being inner classes, ItemDict and ItemData can only be constructed through an enclosing
     * SubModule instance.
     */
    inner class ItemDict(
        var itemType: String,
        var itemImg: String? = null,
        var itemBg: String? = null,
        var itemName: String? = null,
        var itemSubName: String? = null,
        var orderNum: Int,
    )

    inner class ItemData(
        var recordTime: Long,
        var recordDate: String? = null,
        var numberValue: Double? = null,
        var numberValue2: Double = 0.0,
        var textValue: String? = null,
        var analyseValue: String? = null,
        var data: String? = null
    ) {

        // Parsed from data on first access; parsing is retried while the result stays null.
        var hrListVo: List<HeartRate>? = null
            get() {
                if (field == null) {
                    field = try {
                        // A null data throws at data!! and non-array JSON throws at asJsonArray;
                        // the catch turns any such exception into null, so the next read parses
                        // again.
                        JsonParser.parseString(data!!).asJsonArray.map { it1 ->
                            JsonKit.instance.fromJson(
                                it1, HeartRate::class.java
                            )
                        }
                    } catch (e: Exception) {
                        null
                    }
                }
                return field
            }

        var bpListVo: List<BloodPressure>? = null
            get() {
                // Same pattern as hrListVo, but elements are mapped to BloodPressure; the cache is
                // separate, so both lists can be read from one data string.
                if (field == null) {
                    field = try {
                        JsonParser.parseString(data!!).asJsonArray.map { it1 ->
                            JsonKit.instance.fromJson(
                                it1, BloodPressure::class.java
                            )
                        }
                    } catch (e: Exception) {
                        null
                    }
                }
                return field
            }

        var sleepListVo: List<BasicSleep>? = null
            get() {
                // Sleep list parsed the same way from the same data string, cached apart from the
                // other views.
                if (field == null) {
                    field = try {
                        JsonParser.parseString(data!!).asJsonArray.map { it1 ->
                            JsonKit.instance.fromJson(
                                it1, BasicSleep::class.java
                            )
                        }
                    } catch (e: Exception) {
                        null
                    }
                }
                return field
            }

        var ppgSummary: List<HeartRateStatisticsVo>? = null
            get() {
                if (field == null) {
                    field = try {
                        // Unlike the list views, data is read as one PPGStatisticMain object
                        // rather than a JSON array.
                        val main = JsonKit.instance.fromJson(
                            data!!, PPGStatisticMain::class.java
                        )
                        // Every data string yields the same four rows in fixed order: normal,
                        // irregular, too high, too low, each with the times unit; a zero count
                        // shows as "--", so normal=5 and irregular=0 give "5" and "--".
                        when (data!!
                            .lowercase(Locale.ROOT)) {
                            else -> arrayListOf(
                                HeartRateStatisticsVo(
                                    forString(R.string.normal),
                                    if (main.normal == 0) "--" else main.normal.toString(),
                                    forString(R.string.times)
                                ),
                                HeartRateStatisticsVo(
                                    forString(R.string.irregular_heart_rate),
                                    if (main.irregular == 0) "--" else main.irregular.toString(),
                                    forString(R.string.times)
                                ),
                                HeartRateStatisticsVo(
                                    forString(R.string.hr_too_high),
                                    if (main.highRate == 0) "--" else main.highRate.toString(),
                                    forString(R.string.times)
                                ),
                                HeartRateStatisticsVo(
                                    forString(R.string.hr_too_low),
                                    if (main.lowRate == 0) "--" else main.lowRate.toString(),
                                    forString(R.string.times)
                                ),
                            )
                        }
                    } catch (e: Exception) {
                        null
                    }
                }
                return field
            }
    }
}
