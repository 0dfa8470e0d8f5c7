/*
 * Loads, edits and saves one kind of health-history list for the user held by
 * HealthDocumentActivity, with the kind chosen by the subclass's hisType. initialize builds the
 * adapter and wraps the RecyclerView in a LoadSir service, and bindEvent and doExtra rely on both
 * of these lateinit fields being set first. doExtra fetches the records, turns them into
 * ItemOtherHis rows through the subclass's toItemHis and shows either the rows or an empty state.
 * Rows are added through an input dialog, a date picker or both, and removed from the adapter.
 * Commit posts the whole list, mapped back with toOtherHis.
 */
package com.mellabex.health.module.healthDoc

import android.content.Context
import android.view.View
import android.widget.TextView

import androidx.lifecycle.rxLifeScope
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.button.MaterialButton
import com.zenlenix.jkit.TimeKit
import com.zenlenix.jkit.UIKit
import com.zenlenix.jkit.adapter.BaseRecyclerAdapter
import com.zenlenix.jkit.adapter.ListAdapter
import com.zenlenix.loadinglayout.LoadService
import com.zenlenix.loadinglayout.LoadSir
import com.mellabex.health.R
import com.mellabex.health.common.CommonFragment
import com.mellabex.health.common.DatePickerDialogFragment
import com.mellabex.health.entity.ItemOtherHis
import com.mellabex.health.entity.OtherHis
import com.mellabex.health.loadsir.ListEmptyCallback
import com.mellabex.health.network.ResultBodyArrayParser
import com.mellabex.health.network.ResultBodyDataParser
import com.mellabex.health.network.execute
import com.mellabex.health.network.getRequest
import com.mellabex.health.network.postRequest
import com.mellabex.health.tools.forString
import com.mellabex.health.tools.newInputDialog
import com.mellabex.health.tools.showCenterToast

import java.util.Calendar

import rxhttp.async
import rxhttp.toParser
import rxhttp.tryAwait
import rxhttp.wrapper.cahce.CacheMode

abstract class OtherHisFragment: CommonFragment() {

	/**
	 * The HIS_TYPE codes are sent to the server as the record type, and they select the app-bar
	 * title, tip text, button label and date prompt.
	 */
	companion object {
		const val HIS_TYPE_ALLERGY = 0 // 过敏史
		const val HIS_TYPE_MARITAL = 1 // 婚育史
		const val HIS_TYPE_MENSTRUATION = 2 // 月经史
		const val HIS_TYPE_SPORT_HABIT = 3 // 运动习惯
		const val HIS_TYPE_MEDICINE = 4 // 用药史
		const val HIS_TYPE_PERSONAL = 5 // 个人史

		/**
		 * Binds each row's name and optional date, and removes the row when its remove button is
		 * tapped.
		 */
		class OtherHisAdapter(context: Context) : ListAdapter<ItemOtherHis>(context, null) {
			override fun fillContent(holder: BaseRecyclerAdapter.Holder, position: Int, entity: ItemOtherHis) {
				holder.containerView!!.findViewById<TextView>(R.id.selectRiskName).text = entity.hisName
				holder.containerView!!.findViewById<View>(R.id.riskTime).visibility =
					if (entity.date.isNullOrEmpty()) {
						View.GONE
					}else{
						View.VISIBLE
					}
				holder.containerView!!.findViewById<TextView>(R.id.riskTime).text = entity.date
				// absoluteAdapterPosition is read at click time, so rows inserted at index 0 after
				// binding do not point the removal at the wrong row.
				holder.containerView!!.findViewById<View>(R.id.removeRisk).setOnClickListener {
					removeData(holder.absoluteAdapterPosition)
					// Runs after removeData, so the callback sees the reduced itemCount.
					onRiskRemove?.invoke(entity)
				}
			}

			override fun setViewLayout(type: Int) = R.layout.item_rv_health_document_select_risk

			var onRiskRemove: ((ItemOtherHis) -> Unit)? = null

		}
	}

	protected val aty by lazy {
		supportActivity as HealthDocumentActivity
	}

	abstract val hisType: Int

	/**
	 * Taken when the fragment is created, and passed to the date pickers as both the initial date
	 * and the latest one allowed.
	 */
	protected val now = Calendar.getInstance()

	/**
	 * Sixty years before now, used as the earliest pickable date; for example, year Y gives a
	 * floor in year Y-60.
	 */
	protected val minCalendar = Calendar.getInstance().run {
		TimeKit.setYear(this, TimeKit.getYear(this) - 60)
		this
	}

	override fun setViewLayout() = R.layout.fragment_other_his

	lateinit var loadService:LoadService<Any>

	lateinit var adapter: OtherHisAdapter

	/**
	 * Only menstruation and medicine have a picker title; other types get an empty string.
	 */
	protected fun getSelectTimeTitle(type: Int): String {
		val title = when (type) {
			HIS_TYPE_MENSTRUATION -> R.string.last_menstruation_time
			HIS_TYPE_MEDICINE -> R.string.use_medicine_time
			else -> 0
		}
		// 0 is used as the "no resource" marker, so forString is never called with it.
		return if (title == 0) "" else forString(title)
	}

	override fun initialize() {
		setAppBarTitle(getAppBarTitle(hisType))
		requireView().findViewById<TextView>(R.id.tipTitle).setText(getTipTitle(hisType))
		adapter = OtherHisAdapter(supportActivity)
		requireView().findViewById<RecyclerView>(R.id.otherHisRecyclerView).adapter = adapter

		// Only the allergy type gets its own label; every other type shows the add-medicine text.
		requireView().findViewById<MaterialButton>(R.id.addContent).setText(
			if (hisType == HIS_TYPE_ALLERGY) {
				R.string.add_allergy
			}else{
				R.string.add_medicine
			}
		)

		// Registering wraps the recycler view so it can be swapped for the empty callback, whose
		// action view is hidden.
		loadService = LoadSir.getDefault().register(requireView().findViewById<View>(R.id.otherHisRecyclerView))
		loadService.setCallBack(ListEmptyCallback::class.java) { _, view ->
			UIKit.gone(view.findViewById<TextView>(R.id.action))
		}
	}

	private fun getAppBarTitle(type: Int): Int {
		return when (type) {
			HIS_TYPE_SPORT_HABIT -> R.string.sport_habit
			HIS_TYPE_MARITAL -> R.string.marital_history
			HIS_TYPE_MENSTRUATION -> R.string.menstruation_history
			HIS_TYPE_ALLERGY -> R.string.allergy_history
			HIS_TYPE_MEDICINE -> R.string.use_medicine_history
			else -> R.string.personal_history
		}
	}

	private fun getTipTitle(type: Int): Int {
		return when (type) {
			HIS_TYPE_SPORT_HABIT -> R.string.sport_habit_desc
			HIS_TYPE_MARITAL -> R.string.marital_history_desc
			HIS_TYPE_MENSTRUATION -> R.string.menstruation_history_desc
			HIS_TYPE_ALLERGY -> R.string.allergy_history_desc
			HIS_TYPE_MEDICINE -> R.string.use_medicine_history_desc
			else -> R.string.personal_history_desc
		}
	}

	/**
	 * Decides whether a date picker follows the text input; subclasses may override it.
	 */
	open fun needInputDate(type: Int): Boolean {
		return type == HIS_TYPE_MEDICINE || type == HIS_TYPE_MENSTRUATION
	}

	override fun bindEvent() {
		requireView().findViewById<View>(R.id.appBarLeftButton).setOnClickListener { supportActivity.onBackPressedSupport() }
		requireView().findViewById<View>(R.id.addContent).setOnClickListener {
			// Menstruation skips text input: the row gets a fixed name and the picked date as
			// yyyy-MM-dd.
			if (hisType == HIS_TYPE_MENSTRUATION) {
				DatePickerDialogFragment.show(parentFragmentManager, now, minCalendar, now, forString(R.string.menstruation_time)) {
					ItemOtherHis(forString(R.string.menstruation_time), TimeKit.toPatternString(it, "yyyy-MM-dd")).run {
						// The count is checked before insertion, so the empty state is replaced
						// only when the first row arrives.
						if (adapter.itemCount <= 0) loadService.showSuccess()
						adapter.addData(0, mutableListOf(this))
						requireView().findViewById<RecyclerView>(R.id.otherHisRecyclerView).scrollToPosition(0)
					}
				}
			} else {
				// Other types ask for text first; empty text is rejected with a toast, otherwise a
				// row is added at once or after a date is picked.
				newInputDialog(getAppBarTitle(hisType), R.string.confirm, {
					it.toString().run {
						if (isEmpty()) showCenterToast(R.string.content_should_not_be_empty)
						else if (!needInputDate(hisType)) {
							ItemOtherHis(this).run {
								if (adapter.itemCount <= 0) loadService.showSuccess()
								adapter.addData(0, mutableListOf(this))
								requireView().findViewById<RecyclerView>(R.id.otherHisRecyclerView).scrollToPosition(0)
							}
						} else {
							DatePickerDialogFragment.show(parentFragmentManager, now, minCalendar, now, getSelectTimeTitle(hisType)) {
								ItemOtherHis(this, TimeKit.toPatternString(it, "yyyy-MM-dd")).run {
									if (adapter.itemCount <= 0) loadService.showSuccess()
									adapter.addData(0, mutableListOf(this))
									requireView().findViewById<RecyclerView>(R.id.otherHisRecyclerView).scrollToPosition(0)
								}
							}
						}
					}
				})
			}
		}

		// Switches back to the empty state once the last row is removed.
		adapter.onRiskRemove = {
			if (adapter.itemCount <= 0) {
				loadService.showCallback(ListEmptyCallback::class.java)
			}
		}

		requireView().findViewById<View>(R.id.commit).setOnClickListener {
			execute(
				rxLifeScope, {
					// "types" is a one-element int array holding hisType; "userRecordsBody" is
					// null if the adapter has no collection.
					val params = HashMap<String, Any?>().apply {
						put("types", intArrayOf(hisType))
						put("userRecordsBody", adapter.collection?.map { it.toOtherHis() })
						put("userUid", aty.userId)
					}
					postRequest("/health/archives/addUserRecord", params, false, false, CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE)
						.toParser(object : ResultBodyDataParser<Boolean>() {}).await().run {
						if (!this) {
							showCenterToast(R.string.operate_failure)
						} else {
							showCenterToast(R.string.commit_succeeded)
							pop()
						}
					}
				},
				null,
				{ showProgressDialog(R.string.uploading) },
				{ dismissProgressDialog() }
			)
		}
	}

	/**
	 * Loads the saved records for this type and user, showing a loading dialog while the request
	 * runs.
	 */
	override fun doExtra() {
		execute(
			rxLifeScope, {
				val params = HashMap<String, Any?>().apply {
					put("type", hisType)
					put("uid", aty.userId)
				}
				val records = getRequest("/health/archives/queryUserRecords", params, false, false, CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE)
					.toParser(object : ResultBodyArrayParser<OtherHis>() {}).async(this).tryAwait()
				// On failure the fragment toasts and closes itself instead of showing an editable
				// empty list.
				if (records == null) {
					showCenterToast(R.string.operate_failure)
					pop()
					return@execute
				}
				records.map {
					it.toItemHis()
				}.toMutableList().run {
					// An empty result shows the empty callback; otherwise the content is shown and
					// the adapter's data is replaced.
					if (isEmpty()) loadService.showCallback(ListEmptyCallback::class.java)
					else {
						loadService.showSuccess()
						adapter.setData(this)
					}
				}
			},
			null,
			{ showProgressDialog(R.string.loading) },
			{ dismissProgressDialog() }
		)
	}

	/**
	 * Subclass mapping from a displayed row to the object sent when committing.
	 */
	abstract fun ItemOtherHis.toOtherHis(): OtherHis

	/**
	 * Subclass mapping from a fetched record to a displayed row.
	 */
	abstract fun OtherHis.toItemHis(): ItemOtherHis
}
