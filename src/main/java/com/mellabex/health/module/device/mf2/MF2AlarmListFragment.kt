/*
 * Shows the watch's alarm list, lets the user add or edit alarms through
 * MF2AlarmEditDialogFragment, and sends the whole list to the device as one encoded string.
 * doExtra parses the remind2 string kept in the host activity's mf2Setting into IW36Alarm entries.
 * The save button turns the adapter contents back into that format, sends them with
 * MF2NetworkService.setReminds, and on success writes the string back to mf2Setting and leaves the
 * screen. Alarm times are minutes since midnight. bindEvent and doExtra both use the lateinit
 * adapter, so initialize must have run first.
 */
package com.mellabex.health.module.device.mf2

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.rxLifeScope
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.switchmaterial.SwitchMaterial
import com.zenlenix.jkit.ToastKit
import com.zenlenix.jkit.adapter.BaseRecyclerAdapter
import com.zenlenix.jkit.adapter.ListAdapter
import com.mellabex.health.R
import com.mellabex.health.common.CommonFragment
import com.mellabex.health.entity.IW36Alarm
import com.mellabex.health.module.device.UserWatchInfoActivity
import com.mellabex.health.network.execute
import com.mellabex.health.tools.forString
import com.mellabex.health.tools.showErrorToast

class MF2AlarmListFragment @JvmOverloads constructor() : CommonFragment() {

    /**
     * Resolved lazily on first use; the cast throws if the fragment is hosted by any other
     * activity.
     */
    private val aty: UserWatchInfoActivity by lazy { supportActivity as UserWatchInfoActivity }

    lateinit var adapter: IW36AlarmAdapter

    override fun initialize() {
        setAppBarTitle(R.string.alarm_settings)
        setAppBarOptionButton(R.drawable.ic_add)
        adapter = IW36AlarmAdapter(supportActivity)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
    }

    override fun bindEvent() {
        requireView().findViewById<View>(R.id.appBarLeftButton).setOnClickListener { supportActivity.onBackPressed() }
        requireView().findViewById<View>(R.id.appBarRightButton).setOnClickListener {
            // Adding is blocked once five alarms exist, while save rejects only more than five, so
            // a list of exactly five can still be saved.
            if (adapter.itemCount >= 5) {
                showErrorToast(forString(R.string.format_tip_alarm_count_limit).format(5))
            } else {
                val fragment = MF2AlarmEditDialogFragment::class.java.newInstance()
                fragment.setStyle(DialogFragment.STYLE_NO_FRAME,R.style.DialogFragmentTheme)
                // Only a non-null result is appended; the delete flag has no effect when creating.
                fragment.onAlarmChange = { remind,delete ->
                    if (null != remind) {
                        adapter.addData(remind)
                    }
                }
                fragment.show(parentFragmentManager, null)
            }
        }
        adapter.setOnItemClickBlock { v, index, _ ->
            val fragment = MF2AlarmEditDialogFragment::class.java.newInstance()
            fragment.setStyle(DialogFragment.STYLE_NO_FRAME,R.style.DialogFragmentTheme)
            fragment.alarm = adapter.getItem(index)
            // The original entry is removed first and any replacement is appended, so an edited
            // alarm moves to the end of the list.
            fragment.onAlarmChange = { remind,delete ->
                adapter.removeData(index)
                if (!delete && null != remind) {
                    adapter.addData(remind)
                }
            }
            fragment.show(parentFragmentManager, null)
        }
        requireView().findViewById<View>(R.id.saveSetting).setOnClickListener {
            if (adapter.itemCount > 5) {
                showErrorToast(forString(R.string.format_tip_alarm_count_limit).format(5))
            } else {
                // The progress dialog is shown before the block runs and dismissed after it,
                // whether or not the send succeeds.
                rxLifeScope.execute({
                    //1,count,HHMM,repeat,enable,1@HHMM,repeat,enable,1...
                    val builder = StringBuilder()
                    // Example: 7:05 with repeat "12345" enabled, and 22:30 with repeat "67"
                    // disabled, encode as "1,2,0705,12345,1,1@2230,67,0,1".
                    builder.append("1,")
                    builder.append("${adapter.itemCount}")
                    adapter.collection?.forEachIndexed { index, element ->
                        builder.append(if (index == 0) "," else "@")
                        val time = element.time
                        // Splits minutes since midnight back into hour and minute, e.g. 425 gives
                        // 7 and 5, written as "0705".
                        val hour = time / 60
                        val miniute = time % 60
                        val hourText = "%02d".format(hour)
                        val minuteText = "%02d".format(miniute)
                        val timeText = "$hourText$minuteText"
                        builder.append("$timeText,${element.repeatValue},${element.enable},${1}")
                    }
                    val content: String = builder.toString()
                    if (!MF2NetworkService.setReminds(content)) {
                        ToastKit.show(R.string.set_failed)
                        // On failure mf2Setting keeps its old value and the screen stays open.
                        return@execute
                    }
                    // Stored so that doExtra rebuilds the same list the next time this screen
                    // opens.
                    aty.mf2Setting?.remind2 = builder.toString()
                    ToastKit.show(R.string.command_sent)
                    pop()
                }, null, { showProgressDialog(R.string.operating) }, { dismissProgressDialog() })
            }
        }
    }

    override fun doExtra() {
        val remind2Text: String = aty.mf2Setting?.remind2 ?: return
        if (remind2Text.isNotEmpty()&&remind2Text.length>5){
            val arrayList = ArrayList<IW36Alarm>()
            // Drops the four-character "1,N," prefix, which holds only while the count is one
            // digit. For example "1,2,0705,..." becomes "0705,...".
            val contentText = remind2Text.substring(4)
            val remindArray = contentText.split("@")
            remindArray.forEach { item ->
                val remindItems = item.split(",")
                // Entries without exactly four fields are skipped; the fourth field is read but
                // never used.
                if (remindItems.size != 4) return@forEach
                // Re-pads the time because toInt drops leading zeros, e.g. "0705" becomes 705,
                // then "0705", then 7*60+5 = 425.
                val timeNumberText = "%04d".format(remindItems[0].toInt()).chunked(2)
                val hour = timeNumberText[0].toInt()
                val minute = timeNumberText[1].toInt()
                // The constructor takes time, then enable from field 2, then repeat from field 1,
                // which is the reverse of their order in the string.
                arrayList.add(IW36Alarm(hour*60+minute,remindItems[2].toInt(),remindItems[1]))
            }
            adapter.setData(arrayList)
        }
    }

    override fun setViewLayout() = R.layout.fragment_mf2_alarm_list

    companion object {
        class IW36AlarmAdapter(context: Context) : ListAdapter<IW36Alarm>(context, null) {
            private val weekList = mutableListOf(
                forString(R.string.mon),
                forString(R.string.tue),
                forString(R.string.wed),
                forString(R.string.thu),
                forString(R.string.fri),
                forString(R.string.sat),
                forString(R.string.sun)
            )

            override fun fillContent(holder: BaseRecyclerAdapter.Holder, position: Int, entity: IW36Alarm) {
                holder.containerView?.findViewById<TextView>(R.id.time)!!.text = run {
                    val hour = "%02d".format(entity.time / 60)
                    val mini = "%02d".format(entity.time % 60)
                    "$hour:$mini"
                }
                // Clears the recycled holder's old listener before setting isChecked, so that
                // setting the value does not write into another entity.
                holder.containerView?.findViewById<SwitchMaterial>(R.id.toggle)!!.setOnCheckedChangeListener(null)
                holder.containerView?.findViewById<SwitchMaterial>(R.id.toggle)!!.isChecked = entity.enable == 1
                holder.containerView?.findViewById<SwitchMaterial>(R.id.toggle)!!.setOnCheckedChangeListener { _, isChecked ->
                    entity.enable = if (isChecked) 1 else 0
                }
                val builder = StringBuilder()
                // Digits 1 to 7 in repeatValue map to Monday through Sunday, e.g. "135" shows "Mon
                // Wed Fri " with a trailing space.
                for (index in 1..7) {
                    if (entity.repeatValue.contains("$index")) builder.append("${weekList[index - 1]} ")
                }
                holder.containerView?.findViewById<TextView>(R.id.repeat)!!.text = builder.toString()
            }

            override fun setViewLayout(type: Int) = R.layout.item_rv_alarm_clock
        }
    }
}
