/*
 * Shows one member's health document menu and opens the matching history screen when a row is
 * tapped. initialize sets the title, depending on whether the member is the logged-in user or a
 * known family member, then fills HealthDocItemAdapter from funList. The adapter draws each row's
 * icon and name. bindEvent relies on the adapter that initialize creates, so initialize must run
 * first. Taps are matched on each row's displayed name, so the labels in funList and in the click
 * handler must stay identical.
 */
package com.mellabex.health.module.healthDoc

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.core.os.bundleOf
import androidx.recyclerview.widget.RecyclerView

import com.zenlenix.jkit.adapter.BaseRecyclerAdapter
import com.zenlenix.jkit.adapter.ListAdapter
import com.mellabex.health.R
import com.mellabex.health.common.CommonFragment
import com.mellabex.health.entity.FunctionItem
import com.mellabex.health.mmkv.UserConfigMMKV
import com.mellabex.health.module.reportAnalyze.ReportAnalyzeActivity
import com.mellabex.health.tools.addPaddingItemDecoration
import com.mellabex.health.tools.forString

/**
 * 健康文档
 */
class HealthDocumentFragment : CommonFragment() {

    /**
     * This cast only succeeds while the fragment is hosted by HealthDocumentActivity, which
     * supplies the member's userId.
     */
    private val aty by lazy { supportActivity as HealthDocumentActivity }
    private lateinit var functionItemAdapter: HealthDocItemAdapter

    /**
     * The five rows every member gets; initialize may append a report row after them.
     */
    private val funList = mutableListOf(
        FunctionItem(
            R.mipmap.ic_past_medical_history,
            forString(R.string.past_medical_history),
            null, true
        ),
        FunctionItem(
            R.mipmap.ic_family_medical_history,
            forString(R.string.family_medical_history),
            null, true
        ),
        FunctionItem(
            R.mipmap.ic_surgery_history,
            forString(R.string.surgery_history),
            null, true
        ),
        FunctionItem(
            R.mipmap.ic_health_doc_allergy,
            forString(R.string.allergy_history),
            null, true
        ),
        FunctionItem(
            R.mipmap.ic_health_doc_medicine,
            forString(R.string.use_medicine_history),
            null, true
        ),
    )

    override fun setViewLayout() = R.layout.fragment_health_document

    override fun initialize() {
        // The generic title is set first and is kept when the member is neither the user nor found
        // in the family list.
        setAppBarTitle(R.string.health_doc)
        if (aty.userId == UserConfigMMKV.user?.uid) {
            setAppBarTitle(R.string.my_health_file)
        } else {
            // A family list that is not loaded, or that has no entry for this id, yields null, and
            // the generic title stays.
            val user = UserConfigMMKV.liveFamilyList.value?.firstOrNull {
                it.familyUserId == aty.userId
            }
            user?.let {
                setAppBarTitle(
                    String.format(
                        forString(R.string.someone_health_file),
                        it.nickName
                    )
                )
            }
        }
        // Check-up reports are kept for the selected member, so their row shows on that member's file.
        if (aty.userId == UserConfigMMKV.selectedFamilyId) funList.add(FunctionItem(R.mipmap.ic_health_doc_report, forString(R.string.survey_report_analyze), null, true))
        functionItemAdapter = HealthDocItemAdapter(supportActivity)
        requireView().findViewById<RecyclerView>(R.id.healthDocRecyclerView).adapter =
            functionItemAdapter
        requireView().findViewById<RecyclerView>(R.id.healthDocRecyclerView).addPaddingItemDecoration()
        functionItemAdapter.setData(funList)
    }

    override fun bindEvent() {
        requireView().findViewById<View>(R.id.appBarLeftButton).setOnClickListener {
            supportActivity.onBackPressedSupport()
        }
        // Dispatch goes by the row's text rather than its position, because the report row is not
        // always present; a name with no branch here does nothing.
        functionItemAdapter.setOnItemClickBlock { _, position, _ ->
            when (functionItemAdapter.getItem(position).nameStr) {
                forString(R.string.past_medical_history) -> {
                    // arg1 selects the list inside RiskHisFragment. Here 0 means past medical
                    // history and 1 means family medical history.
                    start(RiskHisFragment().apply {
                        arguments = bundleOf("arg1" to 0)
                    })
                }

                forString(R.string.family_medical_history) -> {
                    start(RiskHisFragment().apply {
                        arguments = bundleOf("arg1" to 1)
                    })
                }

                forString(R.string.surgery_history) ->
                    start(SurgeryHisFragment())

                forString(R.string.allergy_history) ->
                    start(AllergyHisFragment())

                forString(R.string.use_medicine_history) ->
                    start(MedicineHisFragment())

                // Reports open in a separate activity rather than as a fragment in this container.
                forString(R.string.survey_report_analyze) ->
                    startActivity(Intent(supportActivity, ReportAnalyzeActivity::class.java))
            }
        }
    }

    inner class HealthDocItemAdapter(context: Context) :
        ListAdapter<FunctionItem>(context, null) {
        override fun setViewLayout(type: Int) = R.layout.item_rv_health_doc

        override fun fillContent(
            holder: BaseRecyclerAdapter.Holder,
            position: Int,
            entity: FunctionItem
        ) {
            // The !! throws if the holder was built without a container view.
            holder.containerView!!.findViewById<ImageView>(R.id.funIcon).setImageResource(entity.iconRes)
            holder.containerView!!.findViewById<TextView>(R.id.funName).text = entity.nameStr
        }
    }

}
