/*
 * Shows a watch's alarm clocks as a list inside UserWatchInfoActivity, built from the remind2
 * string of the activity's cached l18Setting. The network service parses that string into
 * JiAiAlarmClock entries, and updateUI either shows them or switches the LoadSir wrapper to its
 * empty state. Toggling a row sets that entry's enable flag, sends the whole list back through the
 * network service, then refetches the settings to redraw. Each time the fragment becomes visible
 * again it also refetches. bindEvent and updateUI use adapter and loadServer, which only
 * initialize assigns.
 */
package com.mellabex.health.module.device.l18mf5

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.lifecycle.rxLifeScope
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.switchmaterial.SwitchMaterial
import com.zenlenix.jkit.UIKit
import com.zenlenix.jkit.adapter.BaseRecyclerAdapter
import com.zenlenix.jkit.adapter.ListAdapter
import com.zenlenix.loadinglayout.LoadService
import com.zenlenix.loadinglayout.LoadSir
import com.mellabex.health.R
import com.mellabex.health.common.CommonFragment
import com.mellabex.health.entity.JiAiAlarmClock
import com.mellabex.health.loadsir.ListEmptyCallback
import com.mellabex.health.module.device.UserWatchInfoActivity
import com.mellabex.health.network.execute
import com.mellabex.health.tools.forString
import com.mellabex.health.tools.addPaddingItemDecoration
import com.mellabex.health.tools.showCenterToast

class JiAiFSeriesAlarmClockListFragment : CommonFragment() {

    private val aty by lazy { supportActivity as UserWatchInfoActivity }
    lateinit var adapter: JiAiAlarmClockAdapter
    private lateinit var loadServer: LoadService<Any>
    /**
     * Holds the list most recently parsed by updateUI; the toggle handler indexes it by adapter
     * position, so it must stay the same list the adapter shows.
     */
    var alarmClockList: List<JiAiAlarmClock> = ArrayList()

    override fun setViewLayout(): Int = R.layout.fragment_jiai_series_alarm_list

    override fun initialize() {
        setAppBarTitle(R.string.alarm_settings)
        setAppBarOptionButton(R.drawable.ic_add)
        adapter = JiAiAlarmClockAdapter(supportActivity as Context)
        requireView().findViewById<RecyclerView>(R.id.alarmClockRecyclerView).adapter = adapter
        requireView().findViewById<RecyclerView>(R.id.alarmClockRecyclerView).addPaddingItemDecoration()
        // Registering the RecyclerView with LoadSir lets updateUI swap between the empty callback
        // and the list itself.
        loadServer = LoadSir.getDefault().register(requireView().findViewById(R.id.alarmClockRecyclerView))
        // The empty-state layout's action view is hidden, so the empty state only shows its
        // message.
        loadServer.setCallBack(ListEmptyCallback::class.java) { _, view ->
            UIKit.invisible(view.findViewById<TextView>(R.id.action))
        }
    }

    override fun bindEvent() {
        requireView().findViewById<View>(R.id.appBarLeftButton).setOnClickListener { supportActivity.onBackPressedSupport() }
        requireView().findViewById<View>(R.id.appBarRightButton).setOnClickListener {
            // The add button passes -1 as "arg1", while item clicks below pass the clicked list
            // position.
            start(JiAiFSeriesAlarmClockDetailFragment().apply { arguments = bundleOf("arg1" to -1) })
        }
        adapter.setOnItemClickBlock { _, position, _ ->
            start(JiAiFSeriesAlarmClockDetailFragment().apply { arguments = bundleOf("arg1" to position) })
        }
        // The switch has already changed state when the click fires, so isChecked is the new
        // value, stored as 1 or 0 on the entry.
        adapter.onToggleChanged = { position, isChecked ->
            alarmClockList[position].setEnable(if (isChecked) 1 else 0)
            rxLifeScope.execute({
                // The whole list is sent, not just the changed entry, and refreshSetting then
                // reloads the device state.
                JiAiFSeriesNetworkService.setAlarmClock(1, adapter.itemCount, alarmClockList)
                refreshSetting()
            }, null, {
                showProgressDialog(R.string.operating)
            }, {
                dismissProgressDialog()
            })
        }
        // Saving only confirms and leaves, because each toggle was already sent when it was
        // clicked.
        requireView().findViewById<View>(R.id.saveSetting).setOnClickListener {
            R.string.save_successful.showCenterToast()
            pop()
        }
    }

    override fun doExtra() {
        // A missing setting or remind2 becomes an empty string, which updateUI shows as the empty
        // state.
        val s = aty.l18Setting?.remind2 ?: ""
        updateUI(s)
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (hidden) return
        // Fetches fresh settings whenever the fragment is shown again after being hidden.
        rxLifeScope.launch {
            refreshSetting()
        }
    }

    private suspend fun refreshSetting() {
        val setting = JiAiFSeriesNetworkService.getAlertAndDeviceInfo(aty.userId.orEmpty())
        // Writing the result back to the activity keeps its cached setting current for doExtra and
        // other readers of l18Setting.
        aty.l18Setting = setting.jiAiFSeriesDeviceSettings
        val s = aty.l18Setting?.remind2 ?: ""
        updateUI(s)

    }

    private fun updateUI(remindString: String) {
        // An empty string or '0' at index 2 shows the empty state
        if (remindString.isEmpty() || remindString[2] == '0') {
            loadServer.showCallback(ListEmptyCallback::class.java)
        } else {
            // Parsing can still yield no alarms, so the item count is checked again below.
            alarmClockList = JiAiFSeriesNetworkService.getTotalAlarmClockByString(remindString).alarmClockList
            adapter.setData(alarmClockList)
            if (adapter.itemCount == 0) {
                loadServer.showCallback(ListEmptyCallback::class.java)
            } else {
                loadServer.showSuccess()
            }
        }

    }

    companion object {

        class JiAiAlarmClockAdapter(context: Context) : ListAdapter<JiAiAlarmClock>(context, null) {

            /**
             * Receives the position captured when the row was bound and the switch's state at
             * click time.
             */
            var onToggleChanged: ((position: Int, isChecked: Boolean) -> Unit)? = null

            override fun setViewLayout(viewType: Int): Int {
                return R.layout.item_rv_jiai_series_alarm_clock
            }

            override fun fillContent(holder: BaseRecyclerAdapter.Holder, position: Int, entity: JiAiAlarmClock) {
                holder.containerView!!.findViewById<TextView>(R.id.time).text = entity.time.toTimeString()
                holder.containerView!!.findViewById<TextView>(R.id.repeat).text = entity.week.toWeekString()
                holder.containerView!!.findViewById<TextView>(R.id.type).text = entity.typeId.toAlarmTypeString()
                holder.containerView!!.findViewById<SwitchMaterial>(R.id.toggle).isChecked = entity.isEnable() == 1
                // A click listener rather than a checked-change listener, so setting isChecked
                // above during binding does not trigger onToggleChanged.
                holder.containerView!!.findViewById<View>(R.id.toggle).setOnClickListener {
                    onToggleChanged?.invoke(position, holder.containerView!!.findViewById<SwitchMaterial>(R.id.toggle).isChecked)
                }
            }
        }

        /**
         * Type ids 1, 2 and 3 map to medicine, drinking and sedentary labels; any other id shows a
         * blank label.
         */
        private fun Int.toAlarmTypeString(): String {
            return when (this) {
                1 -> R.string.remind_take_medicine.forString()
                2 -> R.string.drink_remind.forString()
                3 -> R.string.sedentary_remind.forString()
                else -> ""
            }
        }

        /**
         * Each digit 1 to 7 names a weekday starting with Monday, so "135" gives "Monday Wednesday
         * Friday " with a trailing space; other characters are skipped, and any seven-character
         * string shows as every day.
         */
        private fun String.toWeekString(): String {
            if (this.length == 7) {
                return R.string.everyday.forString()
            } else {
                return buildString {
                    this@toWeekString.forEach {
                        when (it.toString()) {
                            "1" -> append(R.string.monday.forString()).append(" ")
                            "2" -> append(R.string.tuesday.forString()).append(" ")
                            "3" -> append(R.string.wednesday.forString()).append(" ")
                            "4" -> append(R.string.thursday.forString()).append(" ")
                            "5" -> append(R.string.friday.forString()).append(" ")
                            "6" -> append(R.string.saturday.forString()).append(" ")
                            "7" -> append(R.string.sunday.forString()).append(" ")
                        }
                    }
                }
            }
        }

        /**
         * Expects the hour in the first two characters and the minute in the rest, so "0730"
         * becomes "07:30".
         */
        private fun String.toTimeString(): String {
            val hour = substring(0, 2)
            val minute = substring(2)
            return "$hour:$minute"
        }
    }
}
