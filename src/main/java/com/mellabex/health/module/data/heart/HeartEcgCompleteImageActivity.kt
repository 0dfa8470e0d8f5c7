/*
 * Shows one ECG recording in full. showCompleteImage starts the activity with a title and a duid
 * as arg1 and arg2. initialize puts the title on screen, and doExtra fetches the record for that
 * duid and the selected family member. The samples, frequency, start time and average heart rate
 * then fill the labels and the EcgDiagram, and the scroll view moves to the end of the trace, with
 * a progress dialog shown during the request.
 */
package com.mellabex.health.module.data.heart

import android.content.Context
import android.content.Intent
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.rxLifeScope
import com.zenlenix.jkit.JsonKit
import com.zenlenix.jkit.TimeKit
import com.mellabex.health.R
import com.mellabex.health.common.CommonActivity
import com.mellabex.health.mmkv.UserConfigMMKV
import com.mellabex.health.network.execute
import com.mellabex.health.network.getRequest
import com.mellabex.health.tools.forString
import com.mellabex.health.view.EcgDiagram
import rxhttp.toParser
import rxhttp.wrapper.cahce.CacheMode

/**
 * 显示完整的心电图
 */
class HeartEcgCompleteImageActivity : CommonActivity() {

    private val pageTitle by lazy { intent.getStringExtra("arg1") }
    private val duid by lazy { intent.getStringExtra("arg2") }

    override fun setViewLayout() = R.layout.activity_ecg_complete_image

    override fun initialize() {
        setAppBarTitle(R.string.ecg_detail_image)
        findViewById<TextView>(R.id.resultTitle).text = pageTitle
    }

    override fun bindEvent() {
        findViewById<ImageView>(R.id.appBarLeftButton).setOnClickListener { onBackPressedSupport() }
    }

    override fun doExtra() {
        rxLifeScope.execute({
            // Network first, with a cached copy if the request fails; await suspends inside
            // rxLifeScope until the Ecg is parsed.
            val ecg = getRequest(
                "/measure/ecg/getOne",
                hashMapOf("duid" to duid, "uid" to UserConfigMMKV.selectedFamilyId),
                false,
                false,
                CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE
            )
                .toParser(EcgDataParser())
                .await()
            // Samples come from the JSON array in originSign; a null, empty or unparsable value
            // falls back to a single zero sample, so the diagram always gets a list.
            val list: ArrayList<Int> = try {
                val originSign = ecg.originSign
                if (originSign.isNullOrEmpty()) {
                    arrayListOf(0)
                } else {
                    JsonKit.getInstance().fromJson(originSign, ArrayList::class.java) as ArrayList<Int>
                }
            } catch (e: Exception) {
                arrayListOf(0)
            }
            // Frequency 0 leaves out the Hz part; 250 gives "25mm/s, 10mm/mV, 250Hz".
            val gainInfoStr = when (ecg.frequency) {
                0 -> {
                    "25mm/s, 10mm/mV"
                }
                else -> {
                    "25mm/s, 10mm/mV, ${ecg.frequency}Hz"
                }
            }
            findViewById<TextView>(R.id.resultDateTime).text = TimeKit.toPatternString(ecg.startTime, "yyyy/MM/dd HH:mm")
            findViewById<TextView>(R.id.heartRateInfo).text = "$gainInfoStr, ${forString(R.string.avg_hr)} ${ecg.avgHeartRate.toInt()} ${forString(R.string.beats_per_min)}"
            findViewById<EcgDiagram>(R.id.ecgDiagram).setData(ecg.frequency, list)
            // The scroll runs after 400 ms, so it uses the measuredWidth the diagram has after
            // laying out its data.
            findViewById<HorizontalScrollView>(R.id.scrollView).postDelayed({
                // 滚动到心电图末尾
                findViewById<HorizontalScrollView>(R.id.scrollView)
                    .smoothScrollTo(findViewById<EcgDiagram>(R.id.ecgDiagram).measuredWidth, 0)
            }, 400)
        }, null, { showProgressDialog(R.string.loading) }, { dismissProgressDialog() })
    }

    companion object {

        /**
         * 显示完整心电图
         */
        fun showCompleteImage(context: Context, title: String, duid: String) {
            // These keys must match the arg1 and arg2 reads behind pageTitle and duid.
            val intent = Intent(context, HeartEcgCompleteImageActivity::class.java)
            intent.putExtra("arg1", title)
            intent.putExtra("arg2", duid)
            context.startActivity(intent)
        }
    }


}
