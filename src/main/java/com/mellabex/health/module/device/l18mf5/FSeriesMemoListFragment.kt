/*
 * Shows the signed-in user's memos in a RecyclerView, loaded from the server and drawn by
 * MemoAdapter, which turns each memo's cron string into a readable reminder time. bindEvent wires
 * the adapter callbacks: tapping a row or the add button opens FSeriesMemoDetailFragment for a
 * result, the switch sends a state change, and the delete button asks for confirmation first. Each
 * change, and each OK result from the detail screen, ends in refreshMemoList, which replaces memos
 * and the adapter data together, so a row position indexes both. initialize must set the lateinit
 * adapter and loadServer before bindEvent or refreshMemoList use them.
 */
package com.mellabex.health.module.device.l18mf5

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.lifecycle.rxLifeScope
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.switchmaterial.SwitchMaterial
import com.zenlenix.jkit.JsonKit
import com.zenlenix.jkit.UIKit
import com.zenlenix.jkit.adapter.BaseRecyclerAdapter
import com.zenlenix.jkit.adapter.ListAdapter
import com.zenlenix.loadinglayout.LoadService
import com.zenlenix.loadinglayout.LoadSir
import com.mellabex.health.R
import com.mellabex.health.common.CommonFragment
import com.mellabex.health.entity.MemoData
import com.mellabex.health.loadsir.ListEmptyCallback
import com.mellabex.health.mmkv.UserConfigMMKV
import com.mellabex.health.network.ResultBodyArrayParser
import com.mellabex.health.network.ResultBodyParser
import com.mellabex.health.network.execute
import com.mellabex.health.network.getRequest
import com.mellabex.health.tools.addPaddingItemDecoration
import com.mellabex.health.tools.forString
import com.mellabex.health.tools.newAlertDialog
import com.mellabex.health.tools.showCenterToast
import com.mellabex.health.view.SwipeMenuLayout

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import rxhttp.toParser
import rxhttp.wrapper.cahce.CacheMode
import rxhttp.wrapper.param.RxHttp

class FSeriesMemoListFragment : CommonFragment() {


    private lateinit var adapter: MemoAdapter
    /**
     * Wraps the memo list so it can show either the empty-list view or the list itself.
     */
    private lateinit var loadServer: LoadService<*>

    /**
     * One request code covers both adding and editing, so any OK result from either reloads the
     * list.
     */
    private val requestCodeX = 444

    /**
     * Holds the last list loaded from the server. Callbacks index it by adapter position, and the
     * add button checks its size against the limit of 3.
     */
    private var memos: List<MemoData> = mutableListOf()


    companion object {
        // Fields are split on single spaces: index 1 is the minute, 2 the hour, 3 the day, 4 the
        // month, 6 the year, and the last is "?" or a weekday list. The example above has day
        // "17", not "?", so it becomes "2024-03-17 18:06". A last field of "?" gives the daily
        // text, and a day of "?" gives weekday names followed by hour:minute.
        @SuppressLint("DefaultLocale")
        fun getTimeByCron(cron: String): String {
            // 0 6 18 17 3 ? 2024
            val list = cron.split(" ")

            return if (list.last() == "?")
                "${forString(R.string.everyday)} ${list[2]}:${list[1]}"
            else if (list[3] == "?")
                "${getWeek(list.last())} ${list[2]}:${list[1]}"
            else
                "${list[6]}-${formatTime(list[4])}-${formatTime(list[3])} ${formatTime(list[2])}:${formatTime(list[1])}"
        }

        // Pads one-character parts, so "3" becomes "03" and the one-date result is always
        // "yyyy-MM-dd HH:mm" when each part has one or two characters.
        private fun formatTime(time: String) =
            if (time.length <= 1) "0$time" else time


        // Returns true only while the current time is before the parsed time. Text that does not
        // match the pattern makes parse throw.
        @SuppressLint("SimpleDateFormat")
        private fun checkMemoEnable(time: String): Boolean {
            return SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).parse(time)
                .let {
                    Calendar.getInstance().time.compareTo(it) < 0
                }
        }

        // Reads a comma list of numbers where 1 is Sunday and 7 is Saturday. Each number adds its
        // name and a space; numbers outside 1 to 7 add only the space, and text that is not a
        // number makes toInt throw.
        private fun getWeek(weekString: String) =
            with(StringBuilder()) {

                weekString.split(",")
                    .map { it.toInt() }
                    .forEach {
                        when (it) {
                            1 -> append(forString(R.string.sunday))
                            2 -> append(forString(R.string.monday))
                            3 -> append(forString(R.string.tuesday))
                            4 -> append(forString(R.string.wednesday))
                            5 -> append(forString(R.string.thursday))
                            6 -> append(forString(R.string.friday))
                            7 -> append(forString(R.string.saturday))
                        }
                        append(" ")
                    }

                toString()
            }

        // The fragment sets the three callbacks. While one is null, the matching click does
        // nothing.
        class MemoAdapter(context: Context) : ListAdapter<MemoData>(context, null) {
            var onContentClickBlock: ((pos: Int) -> Unit)? = null
            var onDelClickBlock: ((SwipeMenuLayout, pos: Int) -> Unit)? = null
            var onToggleFunction: ((String, Boolean) -> Unit)? = null

            override fun fillContent(holder: BaseRecyclerAdapter.Holder, position: Int, entity: MemoData) {
                getTimeByCron(entity.cron).let {

                    holder.containerView.findViewById<TextView>(R.id.time).text =
                        "${
                            forString(R.string.memo_remind_time)
                        }: $it"

                    // A one-date cron whose 16-character result is the "yyyy-MM-dd HH:mm" form
                    // is checked against now. Every other result counts as enabled.
                    val isEnable = if (it.length == 16 && entity.cron.split(" ").let { c -> c.last() != "?" && c[3] != "?" }) checkMemoEnable(it) else true

                    // One-time reminders whose time has passed are shown at half opacity, and
                    // their switch cannot be used.
                    holder.containerView.findViewById<ConstraintLayout>(R.id.contentLayout).alpha =
                        if (isEnable) 1.0f else 0.5f

                    holder.containerView.findViewById<SwitchMaterial>(R.id.toggle).isEnabled =
                        isEnable
                }

                // The switch shows the server state (1 is on), whether or not the reminder has
                // passed.
                holder.containerView.findViewById<SwitchMaterial>(R.id.toggle).isChecked =
                    entity.state == 1

                holder.containerView.findViewById<TextView>(R.id.memoContent).text = entity.content

                // Uses the position captured when the row was bound, while the delete button reads
                // bindingAdapterPosition when it is clicked.
                holder.containerView.findViewById<View>(R.id.contentLayout).setOnClickListener {
                    onContentClickBlock?.invoke(position)
                }

                holder.containerView.findViewById<View>(R.id.delMemo).setOnClickListener {
                    onDelClickBlock?.invoke(
                        holder.containerView.findViewById<SwipeMenuLayout>(R.id.swipeMenuLayout),
                        holder.bindingAdapterPosition
                    )
                }

                // The click listener reads isChecked after the switch has flipped, so it passes
                // the new state.
                holder.containerView.findViewById<View>(R.id.toggle).setOnClickListener {
                    onToggleFunction?.invoke(
                        entity.duid,
                        holder.containerView.findViewById<SwitchMaterial>(R.id.toggle).isChecked
                    )
                }
            }

            override fun setViewLayout(type: Int) = R.layout.item_rv_f_series_memo
        }
    }


    override fun setViewLayout() =
        R.layout.fragment_f_series_memo_list


    override fun initialize() {
        setAppBarTitle(R.string.event_memo)

        adapter = MemoAdapter(supportActivity)

        requireView().findViewById<RecyclerView>(R.id.memoList).adapter = adapter

        requireView().findViewById<RecyclerView>(R.id.memoList).addPaddingItemDecoration()

        // The empty-list view hides its action button, so the empty screen offers no button.
        loadServer = LoadSir
            .getDefault()
            .register(requireView().findViewById<RecyclerView>(R.id.memoList))

        loadServer.setCallBack(ListEmptyCallback::class.java) { _, view ->
            UIKit.invisible(view.findViewById<View>(R.id.action))
        }
    }


    override fun bindEvent() {
        requireView().findViewById<View>(R.id.appBarLeftButton).setOnClickListener {
            supportActivity.onBackPressedSupport()
        }

        requireView().findViewById<View>(R.id.addNewMemo).setOnClickListener {
            // The limit counts the last loaded list, not rows added since then.
            if (memos.size >= 3) {
                showCenterToast(R.string.memo_count_limit)

                return@setOnClickListener
            }

            startForResult(FSeriesMemoDetailFragment(), requestCodeX)
        }

        // Opens the detail screen with the tapped memo's id, content and cron under the arg1 to
        // arg3 keys.
        adapter.onContentClickBlock = { pos ->
            startForResult(
                FSeriesMemoDetailFragment::class.java.newInstance().apply {
                    arguments = bundleOf(
                        "arg1" to memos[pos].duid,
                        "arg2" to memos[pos].content,
                        "arg3" to memos[pos].cron
                    )
                },
                requestCodeX
            )
        }

        // Deletion only runs after the user confirms in the dialog.
        adapter.onDelClickBlock = { view, i ->
            newAlertDialog(R.string.confirm_delete_memo, { deleteMemo(view, i) })
        }

        // Sends 1 or 0 for the memo id, then reloads, so the rows show the server's state rather
        // than only the switch's.
        adapter.onToggleFunction = { id, isCheck ->
            rxLifeScope.launch {
                getRequest(
                    "/memoria/book/switch/$id",
                    hashMapOf(
                        "state" to if (isCheck) 1 else 0,
                    ),
                    false,
                    false,
                    CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE
                ).toParser(object : ResultBodyParser<Any>() {})
                    .await()

                refreshMemoList()
            }
        }
    }


    override fun doExtra() {
        // Runs the first load when the fragment opens.
        refreshMemoList()
    }


    override fun onFragmentResult(requestCode: Int, resultCode: Int, data: Bundle?) {
        super.onFragmentResult(requestCode, resultCode, data)
        if (requestCode == requestCodeX && resultCode == Activity.RESULT_OK) {
            refreshMemoList()
        }
    }


    private fun refreshMemoList() {
        // Without a stored user nothing is requested, and the list keeps what it shows.
        val user = UserConfigMMKV.user ?: return

        rxLifeScope.execute({

            // memos is replaced before the adapter gets the same list, so both match once this
            // block finishes. The progress dialog opens on start and closes in onFinally.
            memos = getRequest(
                "/memoria/book/user",
                hashMapOf("uid" to user.uid),
                false,
                false,
                CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE
            ).toParser(object : ResultBodyArrayParser<MemoData>() {}).await()

            memos.let {
                adapter.setData(it)

                // An empty result shows the empty-list view instead of a blank list.
                if (adapter.itemCount == 0) {
                    loadServer.showCallback(ListEmptyCallback::class.java)
                } else {
                    loadServer.showSuccess()
                }
            }


        }, onStart = { showProgressDialog(R.string.loading) }, onFinally = { dismissProgressDialog() })
    }

    private fun deleteMemo(view: SwipeMenuLayout, pos: Int) {
        rxLifeScope.launch {
            // Sends a JSON array holding the one memo id, with decrypt set to "0" and the response
            // decoder turned off.
            RxHttp.deleteJsonArray("/memoria/book/list")
                .addAll(JsonKit.parseToJson(mutableListOf(memos[pos].duid)))
                .addHeader("decrypt", "0")
                .setDecoderEnabled(false)
                .toParser(object : ResultBodyParser<Any>() {})
                .await()

            // After the server call returns, the swipe menu closes and the row is removed locally,
            // and then the list reloads from the server.
            view.quickClose()
            adapter.removeData(pos)
            adapter.notifyItemRangeChanged(pos, 1)
            refreshMemoList()
        }

    }
}
