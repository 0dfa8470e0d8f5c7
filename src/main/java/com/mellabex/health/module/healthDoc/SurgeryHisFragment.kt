/*
 * A screen for editing a person's surgery history. doExtra fills the upper list with a catalog of
 * surgeries and the lower list with the history already saved. The user adds entries by tapping a
 * catalog item or typing a custom name, then picks a date; each new entry goes to the top of the
 * lower list. Commit splits the lower list by whether operationDuid is null and posts both groups.
 * The adapters and loadService are lateinit fields set in initialize, so they must exist before
 * bindEvent or doExtra use them.
 */
package com.mellabex.health.module.healthDoc

import android.content.Context
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.rxLifeScope
import com.zenlenix.jkit.TimeKit.toPatternString
import com.zenlenix.jkit.TimeKit.year
import com.zenlenix.jkit.UIKit.gone
import com.zenlenix.jkit.adapter.BaseRecyclerAdapter
import com.zenlenix.jkit.adapter.ListAdapter
import com.zenlenix.loadinglayout.LoadService
import com.zenlenix.loadinglayout.LoadSir
import com.mellabex.health.R
import com.mellabex.health.common.CommonFragment
import com.mellabex.health.common.DatePickerDialogFragment
import com.mellabex.health.entity.Surgery
import com.mellabex.health.entity.SurgeryHistory
import com.mellabex.health.entity.SurgeryItem
import com.mellabex.health.loadsir.ListEmptyCallback
import com.mellabex.health.mmkv.UserConfigMMKV
import com.mellabex.health.network.ResultBodyArrayParser
import com.mellabex.health.network.ResultBodyDataParser
import com.mellabex.health.network.execute
import com.mellabex.health.network.getRequest
import com.mellabex.health.network.postRequest
import com.mellabex.health.tools.addPaddingItemDecoration
import com.mellabex.health.tools.forString
import com.mellabex.health.tools.newInputDialog
import com.mellabex.health.tools.showCenterToast
import kotlinx.android.synthetic.main.fragment_surgery_his.*
import kotlinx.android.synthetic.main.item_rv_health_document_risk.*
import kotlinx.android.synthetic.main.item_rv_health_document_select_risk.*
import rxhttp.toParser
import rxhttp.tryAwait
import rxhttp.wrapper.cahce.CacheMode
import java.util.Calendar

/**
 * 手术史
 */
class SurgeryHisFragment : CommonFragment() {
    /**
     * Lazy cast of the host activity; it supplies the family member's userId for both requests and
     * throws ClassCastException if the host is another activity type.
     */
    val aty by lazy { supportActivity as HealthDocumentActivity }
    private lateinit var surgeryAdapter: AllSurgeryAdapter
    lateinit var selectSurgeryAdapter: SelectSurgeryAdapter
    lateinit var loadService: LoadService<Any>
    /**
     * Used as both the initial date and the upper bound in each date picker.
     */
    val now: Calendar = Calendar.getInstance()
    /**
     * Set once when the fragment is created, so the allowed range stays fixed: created in year Y,
     * the earliest date is in year Y-60.
     */
    val minCalendar: Calendar = Calendar.getInstance().apply { year -= 60 }

    override fun setViewLayout(): Int {
        return R.layout.fragment_surgery_his
    }

    override fun initialize() {
        setAppBarTitle(R.string.surgery_history)
        surgeryAdapter = AllSurgeryAdapter(supportActivity)
        surgeryRecyclerView.adapter = surgeryAdapter

        selectSurgeryAdapter = SelectSurgeryAdapter(supportActivity)
        selectSurgeryRecyclerView.adapter = selectSurgeryAdapter

        selectSurgeryRecyclerView.addPaddingItemDecoration()
        // Wraps the selected list so it can be swapped for the empty-state callback.
        loadService = LoadSir.getDefault().register(selectSurgeryRecyclerView)
        // Hides the action button, text and content layout of the empty view, so the empty state
        // shows none of them.
        loadService.setCallBack(ListEmptyCallback::class.java) { _, view ->
            view.findViewById<TextView>(R.id.action).gone()
            view.findViewById<TextView>(R.id.emptyText).gone()
            view.findViewById<LinearLayout>(R.id.contentLayout).gone()
        }
    }

    override fun bindEvent() {
        appBarLeftButton.setOnClickListener { supportActivity.onBackPressedSupport() }
        surgeryAdapter.setOnItemClickBlock { _,position, _ ->
            val item = surgeryAdapter.getItem(position)
            // collection can be null before any data is set; find then yields null and the tap is
            // not treated as a duplicate. Duplicates are matched by catalog name against each
            // entry's operation.
            val existRisk = selectSurgeryAdapter.collection?.find { it.operation == item.name }
            if(existRisk != null){
                R.string.value_already_exist.showCenterToast()
                return@setOnItemClickBlock
            }
            DatePickerDialogFragment.show(parentFragmentManager, now, minCalendar, now, forString(R.string.surgery_time)) { date ->
                var selectModeData = item.getSelectModeData(date.toPatternString("yyyy-MM-dd"))
                // Inserting at index 0 puts the newest entry on top, and the scroll keeps it in
                // view.
                selectSurgeryAdapter.addData(0, mutableListOf(selectModeData))
                selectSurgeryRecyclerView.scrollToPosition(0)
                if (selectSurgeryAdapter.itemCount > 0) {
                    loadService.showSuccess()
                }
            }
        }
        // Called after removeData, so itemCount already reflects the removal; removing the last
        // entry brings back the empty state.
        selectSurgeryAdapter.onRiskRemove = {
            if (selectSurgeryAdapter.itemCount <= 0) {
                loadService.showCallback(ListEmptyCallback::class.java)
            }
        }
        addOtherRisk.setOnClickListener {
            newInputDialog(R.string.surgery_history, R.string.input_surgery_name_hint, {
                val surgeryName = it.toString()
                // Only a zero-length name is rejected; a name of spaces is accepted.
                if (surgeryName.isEmpty()) {
                    R.string.content_should_not_be_empty.showCenterToast()
                    return@newInputDialog
                }
                val existRisk = selectSurgeryAdapter.collection?.find { it.operation == surgeryName }
                if(existRisk != null){
                    R.string.value_already_exist.showCenterToast()
                    return@newInputDialog
                }
                DatePickerDialogFragment.show(parentFragmentManager, now, minCalendar, now, forString(R.string.surgery_time)) { date ->
                    var item = Surgery(surgeryName, date.toPatternString("yyyy-MM-dd"), null)
                    selectSurgeryAdapter.addData(0, mutableListOf(item))
                    selectSurgeryRecyclerView.scrollToPosition(0)
                    if (selectSurgeryAdapter.itemCount > 0) {
                        loadService.showSuccess()
                    }
                }
            })

        }
        commit.setOnClickListener {
            val optionalArr = arrayListOf<Surgery>()
            val otherOptionalArr = arrayListOf<Surgery>()

            selectSurgeryAdapter.collection?.forEach {
                // An entry with a null operationDuid is sent in otherOperations, rebuilt from its
                // operation name; any other entry goes in operationDuids, rebuilt from its
                // operationDuid.
                if (it.operationDuid == null) {
                    otherOptionalArr.add(Surgery(it.operation, it.operationDate, it.operation))
                } else {
                    optionalArr.add(Surgery(it.operationDuid, it.operationDate, it.operationDuid))
                }
            }
            // The lambdas after the null show the uploading progress dialog before the request and
            // dismiss it afterwards.
            rxLifeScope.execute({
                var mainUserId = UserConfigMMKV.user?.uid
                var familyUserId = aty.userId
                val param = hashMapOf<String, Any?>(
                    "mainUserId" to mainUserId,
                    "familyUserId" to familyUserId,
                    "operationDuids" to optionalArr,
                    "otherOperations" to otherOptionalArr
                )
                val result = postRequest(
                    "/health/archives/operation/history/add",
                    param,
                    false,
                    false,
                    CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE
                ).toParser(object : ResultBodyDataParser<Boolean>() {}).await()
                // Only a true result counts as success and pops this fragment; false or null shows
                // the failure toast and keeps the user here.
                when (result) {
                    true -> {
                        R.string.commit_succeeded.showCenterToast()
                        pop()
                    }
                    else -> R.string.operate_failure.showCenterToast()
                }
            }, null, {
                showProgressDialog(R.string.uploading)
            }, {
                dismissProgressDialog()
            })

        }
    }

    override fun doExtra() {
        // Both loads run one after the other in one coroutine under a single loading dialog. The
        // catalog loads first, and if its await throws, the saved history is not requested.
        rxLifeScope.execute({
            getAllSurgery()
            getSelectedRisk()
        }, null, {
            showProgressDialog(R.string.loading)
        }, {
            dismissProgressDialog()
        })
    }

    private suspend fun getAllSurgery() {
        // A single request with pageSize 100, so the catalog shows at most the first 100
        // surgeries.
        val dataList = getRequest(
            "/health/archives/selectOperationPage",
            hashMapOf("pageSize" to 100),
            false,
            true,
            CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE
        ).toParser(object : ResultBodyArrayParser<SurgeryItem>() {})
            .await()
        surgeryAdapter.setData(dataList)
    }

    private suspend fun getSelectedRisk() {
        val familyUserId = aty.userId
        val userId = UserConfigMMKV.user?.uid
        val param = hashMapOf<String, Any?>(
            "familyUserId" to familyUserId,
            "mainUserId" to userId
        )
        val surgeryHistory = getRequest("/health/archives/operation/history", param)
            .toParser(object : ResultBodyDataParser<SurgeryHistory>() {})
            .tryAwait()
        val dataList: List<Surgery> = surgeryHistory?.surgeryList ?: arrayListOf()
        // For an empty history the function returns before setData, so the selected adapter's data
        // is left unset and its collection may stay null.
        if (dataList.isEmpty()) {
            loadService.showCallback(ListEmptyCallback::class.java)
            return
        } else {
            loadService.showSuccess()
        }
        selectSurgeryAdapter.setData(dataList.toMutableList())
    }

    companion object {
        /**
         * Shows only each catalog item's name; taps are handled through setOnItemClickBlock in
         * bindEvent.
         */
        class AllSurgeryAdapter(context: Context) : ListAdapter<SurgeryItem>(context, null) {
            override fun setViewLayout(type: Int): Int {
                return R.layout.item_rv_health_document_risk
            }

            override fun fillContent(holder: BaseRecyclerAdapter.Holder, position: Int, entity: SurgeryItem) {
                holder.canSelectRiskName.text = entity.name
            }
        }

        class SelectSurgeryAdapter(context: Context) : ListAdapter<Surgery>(context, null) {
            /**
             * Lets the fragment react after a row is removed.
             */
            var onRiskRemove: ((Surgery) -> Unit)? = null
            override fun setViewLayout(type: Int): Int {
                return R.layout.item_rv_health_document_select_risk
            }

            override fun fillContent(holder: BaseRecyclerAdapter.Holder, position: Int, entity: Surgery) {
                holder.selectRiskName.text = entity.operation
                holder.riskTime.text = entity.operationDate
                holder.removeRisk.setOnClickListener {
                    // Reads the position when the click happens, not when the row was bound,
                    // because insertions at index 0 shift rows after they are bound.
                    removeData(holder.absoluteAdapterPosition)
                    onRiskRemove?.invoke(entity)
                }
            }
        }
    }
}
