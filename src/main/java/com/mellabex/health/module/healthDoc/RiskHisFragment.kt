/*
 * Lets the user edit a personal or family medical-history list inside HealthDocumentActivity.
 * doExtra loads the disease catalog into riskRecyclerView and the saved history into
 * selectRiskRecyclerView, whose LoadService shows an empty image when nothing is selected. Tapping
 * a catalog row or typing a custom name inserts an entry at the top of the selected list; for
 * family history it is added at once, otherwise a date picker runs first. Commit splits the
 * selected entries into catalog and custom ones, posts both lists, then either finishes the
 * activity with a text summary or pops this fragment.
 */
package com.mellabex.health.module.healthDoc

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.rxLifeScope
import com.zenlenix.jkit.TimeKit
import com.zenlenix.jkit.TimeKit.toPatternString
import com.zenlenix.jkit.UIKit.gone
import com.zenlenix.jkit.adapter.BaseRecyclerAdapter
import com.zenlenix.jkit.adapter.ListAdapter
import com.zenlenix.loadinglayout.LoadService
import com.zenlenix.loadinglayout.LoadSir
import com.mellabex.health.R
import com.mellabex.health.common.CommonFragment
import com.mellabex.health.common.DatePickerDialogFragment
import com.mellabex.health.entity.Diseases
import com.mellabex.health.entity.MedicalItem
import com.mellabex.health.entity.RiskHistory
import com.mellabex.health.loadsir.ListEmptyCallback
import com.mellabex.health.mmkv.UserConfigMMKV
import com.mellabex.health.network.ResultBodyArrayParser
import com.mellabex.health.network.ResultBodyDataParser
import com.mellabex.health.network.execute
import com.mellabex.health.network.getRequest
import com.mellabex.health.network.postRequest
import com.mellabex.health.tools.forString
import com.mellabex.health.tools.newInputDialog
import com.mellabex.health.tools.showCenterToast
import com.mellabex.health.tools.showErrorToast
import java.util.Calendar
import kotlinx.android.synthetic.main.fragment_risk_his.*
import kotlinx.android.synthetic.main.item_rv_health_document_risk.*
import kotlinx.android.synthetic.main.item_rv_health_document_select_risk.*
import rxhttp.toParser
import rxhttp.tryAwait
import rxhttp.wrapper.cahce.CacheMode

class RiskHisFragment : CommonFragment() {

    /**
     * Read from the "arg1" argument and 0 (RISK_PERSONAL) when the key is absent; it is null only
     * without arguments, which takes every else branch: past-history title and the date-picker
     * path.
     */
    val riskType: Int? by lazy { arguments?.getInt("arg1", 0) }

    /**
     * Cast of the host; it supplies userId for both requests and showIndex and setResult after a
     * commit, so this fragment must live in a HealthDocumentActivity.
     */
    val aty : HealthDocumentActivity by lazy { supportActivity as HealthDocumentActivity }

    /**
     * Assigned in initialize, so bindEvent callbacks and doExtra must only run after initialize.
     */
    lateinit var loadService: LoadService<Any>

    private lateinit var riskAdapter: AllRiskAdapter

    lateinit var selectRiskAdapter: SelectRiskAdapter

    /**
     * Both bounds are fixed when the fragment is created: now is the picker's latest and initial
     * date, minCalendar is 50 years earlier.
     */
    val now: Calendar = Calendar.getInstance()
    val minCalendar: Calendar = Calendar.getInstance().also { TimeKit.setYear(it, TimeKit.getYear(it) - 50) }


    override fun setViewLayout(): Int = R.layout.fragment_risk_his


    override fun initialize() {
        // Only RISK_FAMILY gets the family title; any other value, null included, gets the
        // past-history title.
        when (riskType) {
            RISK_FAMILY -> setAppBarTitle(R.string.family_medical_history)
            else -> setAppBarTitle(R.string.past_medical_history)
        }

        riskAdapter = AllRiskAdapter(supportActivity)
        riskRecyclerView.adapter = riskAdapter
        selectRiskAdapter = SelectRiskAdapter(supportActivity)
        selectRiskRecyclerView.adapter = selectRiskAdapter
        // Registered on the selected list only, so the empty image never covers the catalog.
        loadService = LoadSir.getDefault().register(selectRiskRecyclerView)
        // The empty state only shows its image: hide the action button, text and content layout
        loadService.setCallBack(ListEmptyCallback::class.java) { _, view ->
            view.findViewById<TextView>(R.id.action).gone()
            view.findViewById<TextView>(R.id.emptyText).gone()
            view.findViewById<LinearLayout>(R.id.contentLayout).gone()
        }

    }

    override fun bindEvent() {
        appBarLeftButton.setOnClickListener {
            supportActivity.onBackPressedSupport()
        }

        riskAdapter.setOnItemClickBlock { _, position, _ ->
            selectRisk(riskAdapter.getItem(position))
        }

        // Called after removeData, so itemCount already excludes the removed row: removing the
        // only entry leaves 0 and shows the empty image.
        selectRiskAdapter.onRiskRemove = {
            if (selectRiskAdapter.itemCount <= 0) {
                loadService.showCallback(ListEmptyCallback::class.java)
            }
        }

        addOtherRisk.setOnClickListener {
            newInputDialog(R.string.medical_name, R.string.input_medical_name_hint, {
                val value = it.toString()
                if (value.isEmpty()) {
                    showErrorToast(R.string.content_should_not_be_empty)
                    return@newInputDialog
                }
                // Duplicates are detected by disease name only; a null collection counts as no
                // duplicate.
                if (selectRiskAdapter.collection?.firstOrNull { rsk -> rsk.disease == value } != null) {
                    showCenterToast(R.string.value_already_exist)
                    return@newInputDialog
                }
                if (riskType == RISK_FAMILY) {
                    // Family entries carry an empty date and a null diseaseDuid, which makes
                    // commit send them as custom diseases.
                    val entity = Diseases(value, "", null)
                    selectRiskAdapter.addData(0, mutableListOf(entity))
                    selectRiskRecyclerView.scrollToPosition(0)
                    // Always true right after addData, so this switches from the empty image to
                    // the list.
                    if (selectRiskAdapter.itemCount > 0) {
                        loadService.showSuccess()
                    }
                    return@newInputDialog
                }

                // For personal history the entry is only built inside the callback, after a date
                // has been picked, formatted as yyyy-MM-dd.
                DatePickerDialogFragment.show(parentFragmentManager, now, minCalendar, now, forString(R.string.risk_grant_time)) { date ->
                    val entity = Diseases(value, date.toPatternString("yyyy-MM-dd"), null)
                    selectRiskAdapter.addData(0, mutableListOf(entity))
                    selectRiskRecyclerView.scrollToPosition(0)
                    if (selectRiskAdapter.itemCount > 0) {
                        loadService.showSuccess()
                    }
                }
            })
        }

        commit.setOnClickListener {
            val diseaseDuids: MutableList<Diseases> = ArrayList()  //已有病史
            val otherDiseases: MutableList<Diseases> = ArrayList()  //新增病史
            val riskList = selectRiskAdapter.collection
            // A null diseaseDuid marks a typed entry; its name goes into both the first and the
            // third constructor slot.
            riskList?.forEach {
                if (it.diseaseDuid == null) {
                    val entity = Diseases(it.disease, it.diseaseDate, it.disease)
                    otherDiseases.add(entity)
                    return@forEach
                }
                // Catalog entries put diseaseDuid into both the first and the third constructor
                // slot, so the name is not sent.
                val entity = Diseases(it.diseaseDuid, it.diseaseDate, it.diseaseDuid)
                diseaseDuids.add(entity)
            }

            // onFinally dismisses the uploading dialog whether the request succeeds or not.
            execute(rxLifeScope, {
                val url = "/health/archives/disease/history/add"
                val params = HashMap<String, Any?>().apply {
                    put("type", riskType)
                    put("mainUserId", UserConfigMMKV.user?.uid)
                    put("familyUserId", aty.userId)
                    put("diseaseDuids", diseaseDuids)
                    put("otherDiseases", otherDiseases)
                }
                val result = postRequest(url, params, false, false, CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE)
                    .toParser(object : ResultBodyDataParser<Boolean>() {}).await()
                // A false result keeps the user on this screen with the selection intact.
                if (!result) {
                    showCenterToast(R.string.operate_failure)
                    return@execute
                }
                showCenterToast(R.string.commit_succeeded)
                // With showIndex above -1 the whole activity finishes with RESULT_OK; otherwise
                // only this fragment leaves the back stack.
                if (aty.showIndex > -1) {
                    // Names are joined with spaces and cut to 6 characters plus an ellipsis:
                    // "Asthma" and "Gout" give "Asthma Gout", sent as "Asthma…"; an empty or null
                    // list sends "".
                    var riskValue: String = selectRiskAdapter.collection?.mapNotNull { summaryRisk -> summaryRisk.disease }?.joinToString(" ") ?: ""
                    if (riskValue.length > 6) {
                        riskValue = riskValue.substring(0, 6) + "…"
                    }
                    val intent = Intent().apply {
                        putExtra("arg1", riskValue)
                    }
                    aty.setResult(Activity.RESULT_OK, intent)
                    aty.onBackPressedSupport()
                } else {
                    pop()
                }
            }, null, onStart = {
                showProgressDialog(R.string.uploading)
            }, onFinally = {
                dismissProgressDialog()
            })
        }
    }

    override fun doExtra() {
        // The two loads run one after the other in one coroutine; if getAllRisk throws,
        // getSelectedRisk is skipped.
        execute(rxLifeScope, {
            getAllRisk()
            getSelectedRisk()
        }, null, onStart = {
            showProgressDialog(R.string.loading)
        }, onFinally = {
            dismissProgressDialog()
        })
    }

    private fun selectRisk(risk: MedicalItem) {
        // Built with an empty date only to compare names; the stored entry for personal history is
        // rebuilt once a date is chosen.
        val selectModeData = risk.getSelectModeData("")
        if (selectRiskAdapter.collection?.firstOrNull { rsk -> rsk.disease == selectModeData.disease } != null) {
            showCenterToast(R.string.value_already_exist)
            return
        }
        // Family entries skip the date picker and are inserted at the top straight away.
        if (riskType == RISK_FAMILY) {
            selectRiskAdapter.addData(0, mutableListOf(selectModeData))
            selectRiskRecyclerView.scrollToPosition(0)
            if (selectRiskAdapter.itemCount > 0) {
                loadService.showSuccess()
            }
            return
        }
        // Cancelling or dismissing the picker without choosing a date inserts nothing.
        DatePickerDialogFragment.show(parentFragmentManager, now, minCalendar, now, forString(R.string.risk_grant_time)) { date ->
            val entity = risk.getSelectModeData(date.toPatternString("yyyy-MM-dd"))
            selectRiskAdapter.addData(0, mutableListOf(entity))
            selectRiskRecyclerView.scrollToPosition(0)
            if (selectRiskAdapter.itemCount > 0) {
                loadService.showSuccess()
            }
        }
    }


    private suspend fun getAllRisk() {
        // A single request for 100 rows; catalog entries past that are not loaded.
        val params = hashMapOf(
            "pageSize" to 100
        )
        val result = getRequest("/health/archives/selectDiseasePage", params, false, true, CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE)
            .toParser(object : ResultBodyArrayParser<MedicalItem>() {}).await()
        riskAdapter.setData(result)
    }

    private suspend fun getSelectedRisk() {
        val params = HashMap<String, Any?>().apply {
            put("type", riskType)
            put("familyUserId", aty.userId)
            put("mainUserId", UserConfigMMKV.user?.uid)
        }
        // tryAwait turns a failed request into null, which is handled like an empty history and
        // shows the empty image.
        val result: RiskHistory? = getRequest("/health/archives/disease/history", params, cacheKey = true)
            .toParser(object : ResultBodyDataParser<RiskHistory>() {}).tryAwait()
        val riskList: List<Diseases> = result?.riskList ?: ArrayList()
        if (riskList.isEmpty()) {
            loadService.showCallback(ListEmptyCallback::class.java)
            return
        }
        // The list is switched to success before setData so the loaded rows are visible.
        loadService.showSuccess()
        selectRiskAdapter.setData(riskList.toMutableList())
    }


    companion object {


        /**
         * Sent as the "type" parameter in both the load and the commit requests.
         */
        const val RISK_PERSONAL = 0
        const val RISK_FAMILY = 1

        /**
         * Shows each selected disease with its date; the date view is hidden when diseaseDate is
         * null or empty, as for family entries.
         */
        class SelectRiskAdapter(context: Context) : ListAdapter<Diseases>(context, null) {

            override fun setViewLayout(viewType: Int): Int {
                return R.layout.item_rv_health_document_select_risk
            }

            /**
             * Invoked after the row has been removed, with the removed entity.
             */
            var onRiskRemove : ((Diseases)-> Unit)? = null


            override fun fillContent(holder: BaseRecyclerAdapter.Holder, position: Int, entity: Diseases) {
                holder.selectRiskName.text = entity.disease
                holder.riskTime.visibility = if (entity.diseaseDate.isNullOrEmpty()) View.GONE else View.VISIBLE
                holder.riskTime.text = entity.diseaseDate
                // Reads absoluteAdapterPosition at click time because inserts at position 0 and
                // removals shift rows after binding.
                holder.removeRisk.setOnClickListener {
                    removeData(holder.absoluteAdapterPosition)
                    onRiskRemove?.invoke(entity)
                }
            }
        }


        class AllRiskAdapter(context: Context) : ListAdapter<MedicalItem>(context, null) {

            override fun setViewLayout(viewType: Int): Int = R.layout.item_rv_health_document_risk

            /**
             * Catalog rows show only the name; the click handling is set in bindEvent.
             */
            override fun fillContent(holder: BaseRecyclerAdapter.Holder, position: Int, entity: MedicalItem) {
                holder.canSelectRiskName.text = entity.name
            }
        }
    }
}
