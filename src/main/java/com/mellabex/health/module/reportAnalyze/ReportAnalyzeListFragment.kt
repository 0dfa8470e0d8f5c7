/*
 * Lists the selected family member's survey reports and shows an empty-state view when there are
 * none. The flow runs in three steps. initialize registers the recycler view with LoadSir and
 * attaches the adapter. bindEvent wires back navigation, the upload button and item taps. doExtra
 * fetches the reports and feeds them to the adapter. Both lateinit fields are assigned in
 * initialize, so initialize has to run before the other two. Tapping a report opens
 * ReportAnalyzeResultFragment with that report's duid.
 */
package com.mellabex.health.module.reportAnalyze

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.lifecycle.rxLifeScope
import androidx.recyclerview.widget.RecyclerView
import com.zenlenix.jkit.adapter.BaseRecyclerAdapter
import com.zenlenix.jkit.adapter.ListAdapter
import com.zenlenix.loadinglayout.LoadService
import com.zenlenix.loadinglayout.LoadSir
import com.mellabex.health.R
import com.mellabex.health.common.CommonFragment
import com.mellabex.health.entity.SurveyReport
import com.mellabex.health.entity.SurveyReportSummary
import com.mellabex.health.loadsir.ListEmptyCallback
import com.mellabex.health.mmkv.UserConfigMMKV
import com.mellabex.health.network.execute
import com.mellabex.health.network.getRequest
import com.mellabex.health.tools.forString
import rxhttp.wrapper.cahce.CacheMode
import rxhttp.toParser

class ReportAnalyzeListFragment : CommonFragment() {


    companion object {
        /**
         * The adapter starts with no data. Rows appear only after doExtra calls setData.
         */
        class ClinicalReportAdapter(context: Context) : ListAdapter<SurveyReport>(context, null) {
            override fun setViewLayout(type: Int) = R.layout.item_rv_clinical_report
            override fun fillContent(holder: BaseRecyclerAdapter.Holder, position: Int, entity: SurveyReport) {
                with(holder.containerView!!) {
                    findViewById<TextView>(R.id.surveyReportItemTitle).setText(R.string.survey_report)

                    // Shows the upload time without its last three characters
                    var index = entity.uploadTime?.length ?: 3
                    // For a 19-character uploadTime, index is 19, so characters 16 to 18 are cut.
                    // A null uploadTime skips removeRange and shows an empty string after the
                    // label.
                    findViewById<TextView>(R.id.surveyReportItemDate).text =
                        "${forString(R.string.report_time)}: ${
                            entity.uploadTime?.removeRange(
                                index - 3,
                                index
                            ) ?: ""
                        }"

                    // An isInterpret of 0 shows the to-be-analyzed mark. Any other value shows the
                    // expert mark. INVISIBLE keeps each mark's space in the row.
                    findViewById<TextView>(R.id.tobeAnalyzeMark).visibility =
                        if (entity.isInterpret == 0) View.VISIBLE else View.INVISIBLE
                    findViewById<TextView>(R.id.expertAnalyzedMark).visibility =
                        if (entity.isInterpret == 0) View.INVISIBLE else View.VISIBLE
                }
            }

        }
    }

    /**
     * Accessing this field before initialize runs throws UninitializedPropertyAccessException.
     */
    private lateinit var clinicalReportAdapter: ClinicalReportAdapter

    private lateinit var loadService: LoadService<Any>

    override fun setViewLayout() = R.layout.fragment_report_analyze_list

    override fun initialize() {
        setAppBarTitle(R.string.survey_report_analyze)

        // LoadSir wraps the recycler view, so the empty callback can take its place.
        loadService = LoadSir.getDefault()
            .register(requireView().findViewById(R.id.clinicalReportRecyclerView))
        // The empty callback gets report-specific artwork and text in place of its defaults.
        loadService.setCallBack(ListEmptyCallback::class.java) { _, view ->
            view.findViewById<ImageView>(R.id.emptyImage)
                .setImageResource(R.mipmap.img_no_survey_report_tip)
            view.findViewById<TextView>(R.id.emptyText).setText(R.string.tip_no_survey_report)
        }

        clinicalReportAdapter = ClinicalReportAdapter(supportActivity)
        requireView().findViewById<RecyclerView>(R.id.clinicalReportRecyclerView).setAdapter(
            clinicalReportAdapter
        )
    }

    override fun bindEvent() {
        requireView().findViewById<View>(R.id.appBarLeftButton)
            .setOnClickListener { supportActivity.onBackPressedSupport() }

        requireView().findViewById<View>(R.id.uploadReport).setOnClickListener {
            start(ReportUploadFragment())
        }


        clinicalReportAdapter.setOnItemClickBlock { _, position, _ ->
            val duid = clinicalReportAdapter.getItem(position).duid
            // Reflection needs a public no-argument constructor on ReportAnalyzeResultFragment.
            val fragment: CommonFragment = ReportAnalyzeResultFragment::class.java.newInstance()
            // The receiving fragment must read the duid under the key "arg1".
            fragment.arguments = bundleOf("arg1" to duid)
            start(fragment)
        }
    }

    override fun doExtra() {
        rxLifeScope.execute({
            // Only page 1 with up to 50 records is requested, and nothing here loads more. On a
            // network failure, the cache mode falls back to the cached response.
            val summary = getRequest("/check/report/page", HashMap<String, Any?>().apply {
                this["pageNum"] = 1
                this["pageSize"] = 50
                this["uid"] = UserConfigMMKV.selectedFamilyId
            }, false, false, CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE)
                .toParser(SurveyReportSummaryParser()).await()

            clinicalReportAdapter.setData(summary.records.toMutableList())
            // An empty record list clears the adapter and shows the empty callback rather than a
            // blank list.
            if (summary.records.isNotEmpty()) {
                loadService.showSuccess()
            } else {
                loadService.showCallback(ListEmptyCallback::class.java)
            }

        }, null, {
            // The third block shows a loading dialog, and the fourth block dismisses it.
            showProgressDialog(R.string.loading)
        }, {
            dismissProgressDialog()
        })
    }
}
