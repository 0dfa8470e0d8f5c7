/*
 * Lists one day's heart rate records inside HeartHisRecordActivity. Nothing is fetched here: rows
 * come from the host's selectList, which must be filled before initialize runs, and the year comes
 * from the arg1 argument. Each HrDayItem row shows its rate per minute and its record time.
 */
package com.mellabex.health.module.data.heart

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zenlenix.jkit.adapter.BaseRecyclerAdapter
import com.zenlenix.jkit.adapter.ListAdapter
import com.zenlenix.jkit.setCompoundDrawable
import com.mellabex.health.R
import com.mellabex.health.common.CommonFragment
import com.mellabex.health.entity.HrDayItem
import com.mellabex.health.tools.addPaddingItemDecoration
import com.mellabex.health.tools.forString

/**
 * 心率在某月某天的详情历史记录
 */
class HeartHisDayFragment: CommonFragment() {

	/**
	 * Null when there are no arguments, and 0 when arg1 is missing.
	 */
	private val dateYear: Int? by lazy { arguments?.getInt("arg1") }
	/**
	 * Resolved on first use; hosting this fragment in any other activity throws
	 * ClassCastException.
	 */
	private val aty: HeartHisRecordActivity by lazy { supportActivity as HeartHisRecordActivity }
	private lateinit var hrDayAdapter: HrDayAdapter

	override fun setViewLayout() = R.layout.fragment_heart_his_day

	override fun initialize() {
		setAppBarTitle(R.string.heart_rate_measure_history)

		hrDayAdapter = HrDayAdapter(supportActivity)
		val recyclerView = requireView().findViewById<RecyclerView>(R.id.hrHisDayRecyclerView)
		recyclerView.adapter = hrDayAdapter
		recyclerView.addPaddingItemDecoration()

		// The adapter gets a copy of the host's list.
		hrDayAdapter.setData(aty.selectList.toMutableList())
		// A month without day records shows the year alone.
		requireView().findViewById<TextView>(R.id.hrDateTitle).text = "$dateYear-${aty.selectList.firstOrNull()?.recordDate ?: ""}"
	}

	override fun bindEvent() {
		requireView().findViewById<View>(R.id.appBarLeftButton).setOnClickListener { supportActivity.onBackPressedSupport() }
	}

	companion object {
		/**
		 * 心率每个记录的适配器
		 */
		class HrDayAdapter(context: Context) : ListAdapter<HrDayItem>(context, null) {
			
			override fun setViewLayout(type: Int) = R.layout.item_rv_hr_his_month
			
			override fun fillContent(holder: BaseRecyclerAdapter.Holder, position: Int, entity: HrDayItem) {
				holder.containerView!!.findViewById<TextView>(R.id.hrRange).text = "${entity.heartRate}${forString(R.string.times_per_min)}"
				holder.containerView!!.findViewById<TextView>(R.id.hrDate).text = entity.recordTime
				// The row reuses item_rv_hr_his_month, and day rows drop the right drawable on
				// hrDate.
				holder.containerView!!.findViewById<TextView>(R.id.hrDate).setCompoundDrawable(right = null)
			}
		}
	}
}
