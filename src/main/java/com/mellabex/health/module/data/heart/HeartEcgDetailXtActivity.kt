/*
 * Shows one stored ECG record, identified by the duid passed in the "arg1" extra. On every resume,
 * loadEcg requests the record and switches the LoadService between loading, error and success
 * states. setData then fills the time, grade, waveform and the IndexAdapter rows, and
 * getAnalyseContent either fills the assessment text or shows the member blur. The buttons open
 * help pages, the full-image screen, a VIP dialog, or an external download page that needs a
 * session id fetched first. loadService and adapter are lateinit and set in initialize, so they
 * must exist before bindEvent or onResume use them.
 */
package com.mellabex.health.module.data.heart

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.view.isVisible
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.rxLifeScope
import com.zenlenix.jkit.JsonKit
import com.zenlenix.jkit.TimeKit
import com.zenlenix.jkit.adapter.BaseRecyclerAdapter
import com.zenlenix.jkit.adapter.ListAdapter
import com.zenlenix.loadinglayout.LoadService
import com.zenlenix.loadinglayout.LoadSir
import com.mellabex.health.R
import com.mellabex.health.common.CommonActivity
import com.mellabex.health.common.VipOpenTipDialogFragment
import com.mellabex.health.entity.Ecg
import com.mellabex.health.entity.HeartEcgIndex
import com.mellabex.health.entity.HeartGradeEnum
import com.mellabex.health.entity.WarningCardInfo
import com.mellabex.health.loadsir.ListErrorCallback
import com.mellabex.health.loadsir.ListLoadingCallback
import com.mellabex.health.mmkv.UserConfigMMKV
import com.mellabex.health.module.data.checkMemberEquity
import com.mellabex.health.module.h5.ShowRechargeActivity
import com.mellabex.health.module.h5.ShowWebActivity
import com.mellabex.health.network.ResultBodyDataParser
import com.mellabex.health.network.execute
import com.mellabex.health.network.getErrorMsg
import com.mellabex.health.network.getRequest
import com.mellabex.health.tools.addPaddingItemDecoration
import com.mellabex.health.tools.forString
import com.mellabex.health.tools.setListRetry
import com.mellabex.health.tools.showCenterToast
import kotlinx.android.synthetic.main.activity_xt_heart_ecg_detail.*
import kotlinx.android.synthetic.main.item_rv_ecg_data.*
import rxhttp.toParser
import rxhttp.tryAwait
import rxhttp.wrapper.cahce.CacheMode

class HeartEcgDetailXtActivity : CommonActivity() {
    private lateinit var adapter: IndexAdapter
    private lateinit var loadService: LoadService<Any>

    /**
     * Falls back to an empty string when the extra is missing, and that value is still sent in
     * every request and in the download URL.
     */
    val duid by lazy {
        intent.getStringExtra("arg1") ?: ""
    }

    override fun initialize() {
        setAppBarTitle(R.string.electrocardiogram)
        // loadService must be registered here before bindEvent attaches its retry and before
        // onResume starts loadEcg.
        loadService = LoadSir.getDefault().register(this)
        adapter = IndexAdapter(this)
        ecgDataList.addPaddingItemDecoration()
        ecgDataList.adapter = adapter
    }

    override fun bindEvent() {
        appBarLeftButton.setOnClickListener {
            onBackPressedSupport()
        }

        dataPointTime.setOnClickListener {
            ShowWebActivity.loadUrl(this, "https://info.health-app.example/news/index.html?articleDuid=f70b0c2be13c461bb72d4cc09cf0a73f")
        }

        download.setOnClickListener {
            // No error handler is passed, so the only feedback is the progress dialog, shown
            // before the session request and dismissed afterwards.
            execute(rxLifeScope, {
                val sessionId = getRequest(
                    "/share/getUserSessionId",
                    hashMapOf("uid" to UserConfigMMKV.selectedFamilyId),
                    false,
                    false,
                    CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE
                ).toParser(object : ResultBodyDataParser<String>() {}).await()

                val url = "https://m.health-app.example/#/pages/heartHealth/ECG/downloadEcg?duid=${duid}&sessionId=${sessionId}&familyId=${UserConfigMMKV.selectedFamilyId}&mainId=${UserConfigMMKV.user?.uid}"
                // ACTION_VIEW hands the built URL to whichever external app handles it, rather
                // than to the in-app web screen.
                val view = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                startActivity(view)
            }, null, {
                showProgressDialog(R.string.operating)
            }, {
                dismissProgressDialog()
            })
        }
        checkFull.setOnClickListener {
            // Passes the grade text currently on screen, so the full-image screen shows whatever
            // setData last wrote there.
            HeartEcgCompleteImageActivity.showCompleteImage(this, subModuleData1.text.toString(), duid)
        }
        fullScreenCheck.setOnClickListener {
            HeartEcgCompleteImageActivity.showCompleteImage(this, subModuleData1.text.toString(), duid)
        }
        heartHelpInfo.setOnClickListener {
            ShowWebActivity.loadUrl(this, "https://info.health-app.example/news/index.html?articleDuid=f70b0c2be13c461bb72d4cc09cf0a73f")
        }

        // Retry runs the same full load as onResume, including the loading state.
        loadService.setListRetry {
            loadEcg()
        }
        memberBlurView.setOnClickListener {
            // The dialog is created through its no-argument constructor. Confirming opens the VIP
            // center, and the later onResume reloads the member state.
            VipOpenTipDialogFragment::class.java.newInstance().apply {
                setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogFragmentTheme)
                onConfirm = {
                    ShowRechargeActivity.showVipCenter(this@HeartEcgDetailXtActivity)
                }
                show(supportFragmentManager, null)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Reloading on each resume keeps the data and the member blur current after returning from
        // other screens.
        loadEcg()
    }

    private fun loadEcg() {
        // The last lambda shows the loading layout before the request. A failure shows a toast and
        // switches to the error layout.
        execute(rxLifeScope, {
            val ecg = getRequest(
                "/measure/ecg/getOne",
                hashMapOf("duid" to duid, "uid" to UserConfigMMKV.selectedFamilyId),
                false,
                false,
                CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE
            ).toParser(object : ResultBodyDataParser<Ecg>() {}).await()
            setData(ecg)
            // Success is shown before the assessment request, so the chart is visible while
            // getAnalyseContent is still suspended.
            loadService.showSuccess()
            getAnalyseContent()
        }, {
            it.getErrorMsg().showCenterToast()
            loadService.showCallback(ListErrorCallback::class.java)
        }, {
            loadService.showCallback(ListLoadingCallback::class.java)
        })
    }

    private fun setData(ecg: Ecg) {
        // Null, empty or unparsable originSign becomes a single 0 sample, so the diagram always
        // receives a non-empty list.
        var data: ArrayList<Int> = try {
            if (ecg.originSign.isNullOrEmpty()) {
                arrayListOf(0)
            } else JsonKit.getInstance().fromJson(ecg.originSign!!, ArrayList::class.java) as ArrayList<Int>
        } catch (e: Exception) {
            arrayListOf(0)
        }

        dataPointTime.text = TimeKit.toPatternString(ecg.startTime, R.string.yyyy_mm_dd_hh_mm_date_format.forString())

        // Looks up the grade whose gradeCode equals ecgResult. With no match the result is null
        // and the no-result text is shown.
        val heartGradeEnum = HeartGradeEnum.values().firstOrNull {
            it.gradeCode == ecg.ecgResult
        }
        subModuleData1.text = heartGradeEnum?.gradeName ?: R.string.no_ecg_result_yet.forString()
        // toInt drops any fraction, so an average of 72.9 is shown as 72.
        avgHeartRate.text = "${R.string.avg_hr.forString()} ${ecg.avgHeartRate.toInt()} ${R.string.beats_per_min.forString()}"
        // Clears the old waveform first because this runs again on every resume.
        ecgDiagram.clearData()
        ecgDiagram.setData(ecg.frequency, data)
        // A frequency of 0 omits the Hz part. With 250 the text reads "25mm/s, 10mm/mV, 250Hz".
        ecgHint.text = if (ecg.frequency == 0) {
            "25mm/s, 10mm/mV"
        } else {
            "25mm/s, 10mm/mV, ${ecg.frequency}Hz"
        }

        // Heart rate is always listed, while QT and HRV are added only when positive, so the list
        // holds one to three rows.
        val list = arrayListOf<HeartEcgIndex>()
        list.add(HeartEcgIndex(R.string.avg_hr.forString(), ecg.avgHeartRate.toInt(), R.string.beats_per_min.forString()))
        if (ecg.avgQt > 0) {
            list.add(HeartEcgIndex(R.string.qt_title.forString(), ecg.avgQt.toInt(), R.string.millis_sec.forString()))
        }
        if (ecg.avgHrv > 0) {
            list.add(HeartEcgIndex(R.string.hrv.forString(), ecg.avgHrv.toInt(), R.string.millis_sec.forString()))
        }
        adapter.setData(list)
    }

    /**
     * 获取评估内容
     */
    private suspend fun getAnalyseContent() {
        // Without equity, the blur and checkMore are shown and a fixed placeholder text replaces
        // the request.
        val hasEquity = checkMemberEquity(59L, false)
        memberBlurView.isVisible = !hasEquity
        checkMore.isVisible = !hasEquity

        if (!hasEquity) {
            analyseContent.setText(R.string.evaluate_content_when_no_member)
            return
        } else {
            // With no selected family the method returns and leaves analyseContent unchanged.
            val familyId = UserConfigMMKV.selectedFamilyId ?: return
            // tryAwait yields null on failure, which clears the text instead of reaching loadEcg's
            // error layout.
            val warningResult = getRequest(
                "/measure/ecg/getHealthBox",
                hashMapOf("duid" to duid, "uid" to familyId),
                false,
                true
            ).toParser(object : ResultBodyDataParser<WarningCardInfo>() {}).tryAwait()
            analyseContent.text = warningResult?.riskInterpret
        }
    }


    override fun setViewLayout() = R.layout.activity_xt_heart_ecg_detail

    companion object {
        /**
         * Binds each HeartEcgIndex to one row, showing the title and then the value joined
         * directly to its unit with no space.
         */
        class IndexAdapter(context: Context) : ListAdapter<HeartEcgIndex>(context, null) {
            override fun fillContent(holder: BaseRecyclerAdapter.Holder, position: Int, entity: HeartEcgIndex) {
                holder.itemTitle.text = entity.title
                holder.itemValue.text = "${entity.value}${entity.unitText}"
            }

            override fun setViewLayout(type: Int) = R.layout.item_rv_ecg_data
        }
    }
}
