package com.mellabex.health.module.data.heart

import com.mellabex.health.R
import com.mellabex.health.common.CommonActivity
import com.mellabex.health.entity.HrDayItem
import me.yokeyword.fragmentation.ISupportFragment

/**
 * hr(heart rate) his(history) record
 * Heart rate history record
 */
class HeartHisRecordActivity : CommonActivity() {

	// 供第二个 Fragment 使用的 List<HrDayItem> 数据
	var selectList = emptyList<HrDayItem>()

	override fun setViewLayout() = R.layout.activity_fragment_container

	override fun initialize() {

		// HeartHisDayFragment reads selectList from this activity, so selectList must be set
		// before that fragment opens.
		loadRootFragment(R.id.fragmentContainer, HeartHisMonthFragment())

	}

}
