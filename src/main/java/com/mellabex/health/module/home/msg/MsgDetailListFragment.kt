/*
 * Shows the messages of one group in a list that loads more pages as the user scrolls. Rows
 * support swipe-to-delete, per-row checkboxes, select-all, batch mark-read, batch delete and a
 * clear-unread action. The host MsgDetailActivity supplies msgGroup and receives the tapped row in
 * selectMsgItem. bindEvent uses msgDetailAdapter and loadService, which are lateinit and set in
 * initialize, so it must run after initialize. Batch actions and clear-unread reload through
 * loadMsgList, while a single swipe delete only removes the row locally.
 */
package com.mellabex.health.module.home.msg

import android.content.Context
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.lifecycle.rxLifeScope
import androidx.recyclerview.widget.RecyclerView
import com.zenlenix.jkit.adapter.BaseRecyclerAdapter
import com.zenlenix.jkit.adapter.ListAdapter
import com.zenlenix.jkit.parseToJson
import com.zenlenix.jkit.toPatternString
import com.zenlenix.jkit.visible
import com.zenlenix.loadinglayout.LoadService
import com.zenlenix.loadinglayout.LoadSir
import com.mellabex.health.R
import com.mellabex.health.common.CommonFragment
import com.mellabex.health.entity.MessageDetailItem
import com.mellabex.health.loadsir.ListEmptyCallback
import com.mellabex.health.mmkv.UserConfigMMKV
import com.mellabex.health.module.h5.ShowWebActivity
import com.mellabex.health.network.ResultBodyArrayParser
import com.mellabex.health.network.ResultBodyDataParser
import com.mellabex.health.network.ResultBodyParser
import com.mellabex.health.network.execute
import com.mellabex.health.network.getRequest
import com.mellabex.health.tools.forString
import com.mellabex.health.tools.newAlertDialog
import com.mellabex.health.tools.showErrorToast
import com.mellabex.health.tools.showSuccessToast
import com.mellabex.health.view.SwipeMenuLayout
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import rxhttp.toParser
import rxhttp.wrapper.cahce.CacheMode
import rxhttp.wrapper.param.RxHttp

class MsgDetailListFragment : CommonFragment() {

    companion object {
        /**
         * Binds each MessageDetailItem into item_rv_msg_detail and reports taps through the
         * callback fields. Checkbox state is kept in the entity's isCheck rather than in the view,
         * so it stays correct when rows are recycled.
         */
        class MsgDetailAdapter(context: Context) : ListAdapter<MessageDetailItem>(context, null) {

            /**
             * 删除消息回调
             */
            var onDeleteMsg: ((item: SwipeMenuLayout, position: Int) -> Unit)? = null

            /**
             * 全选支持
             */
            var actionEnable = true

            /**
             * Receives the position that was passed to fillContent when the row was bound.
             */
            var onContentClick: ((position: Int) -> Unit)? = null

            override fun setViewLayout(type: Int): Int {
                return R.layout.item_rv_msg_detail
            }

            override fun fillContent(holder: BaseRecyclerAdapter.Holder, position: Int, entity: MessageDetailItem) {
                // Group 3 titles are wrapped in 【】 and also show contentSpace; for example, the
                // title X becomes 【X】 in group 3 and stays X in any other group.
                holder.containerView!!.findViewById<TextView>(R.id.msgTitle).text = if (entity.msgGroup == 3) {
                    "【${entity.title}】"
                } else {
                    "${entity.title}"
                }
                holder.containerView!!.findViewById<View>(R.id.contentSpace).visibility =
                    if (entity.msgGroup == 3) View.VISIBLE else View.GONE
                holder.containerView!!.findViewById<TextView>(R.id.msgContent).text = entity.content
                // The unread dot shows only when readState is 0; any other value hides it.
                holder.containerView!!.findViewById<View>(R.id.unreadFlag).visibility =
                    if (entity.readState == 0) View.VISIBLE else View.GONE
                // A null createTimeMillis sets the text to null, which leaves the time field
                // blank.
                holder.containerView!!.findViewById<TextView>(R.id.msgTime).text =
                    entity.createTimeMillis?.toPatternString(R.string.yyyy_mm_dd_hh_mmm.forString())
                holder.containerView!!.findViewById<View>(R.id.msgCheckBox).visibility =
                    if (actionEnable) View.VISIBLE else View.GONE
                // The old listener is cleared first. Otherwise setting isChecked on a recycled
                // view would fire the previous row's listener and write this state into that other
                // entity.
                holder.containerView!!.findViewById<CheckBox>(R.id.msgCheckBox).setOnCheckedChangeListener(null)
                holder.containerView!!.findViewById<CheckBox>(R.id.msgCheckBox).isChecked = entity.isCheck
                holder.containerView!!.findViewById<CheckBox>(R.id.msgCheckBox).setOnCheckedChangeListener { _, isChecked ->
                    entity.isCheck = isChecked
                }
                // The row's SwipeMenuLayout is passed so the handler can close the menu. The
                // position is read when the click happens, so it reflects removals made after
                // binding.
                holder.containerView!!.findViewById<View>(R.id.delMsg).setOnClickListener {
                    onDeleteMsg?.invoke(
                        holder.containerView!!.findViewById(R.id.swipeMenuLayout),
                        holder.absoluteAdapterPosition
                    )
                }
                holder.containerView!!.findViewById<View>(R.id.msgDetailLayout).setOnClickListener {
                    onContentClick?.invoke(position)
                }
            }
        }
    }

    /**
     * The cast fails with ClassCastException if the fragment is hosted by any other activity.
     */
    private val aty: MsgDetailActivity by lazy { getSupportActivity() as MsgDetailActivity }
    lateinit var loadService: LoadService<Any>


    lateinit var msgDetailAdapter: MsgDetailAdapter

    /**
     * msgGroup values 1 to 5 pick the app bar title; any other value leaves the title unchanged.
     */
    override fun initialize() {
        when (aty.msgGroup) {
            1 -> {
                setAppBarTitle(R.string.system_message)
            }
            2 -> {
                setAppBarTitle(R.string.app_health_tip)
            }
            3 -> {
                setAppBarTitle(R.string.pre_warn_notify_message)
            }
            4 -> {
                setAppBarTitle(R.string.health_consult)
            }
            5 -> {
                setAppBarTitle(R.string.online_service)
            }
        }
        requireView().findViewById<View>(R.id.appBarRightText).visible()
        requireView().findViewById<TextView>(R.id.appBarRightText).setText(R.string.clear_unread)

        msgDetailAdapter = MsgDetailAdapter(getSupportActivity())
        requireView().findViewById<RecyclerView>(R.id.msgDetailRecyclerView).adapter =
            msgDetailAdapter

        // LoadSir wraps the refresh layout so that the empty state can replace the list;
        // loadMsgList switches between the two.
        loadService = LoadSir.getDefault().register(requireView().findViewById<View>(R.id.msgRefreshLayout))
    }

    override fun bindEvent() {
        requireView().findViewById<View>(R.id.appBarLeftButton).setOnClickListener {
            getSupportActivity().onBackPressedSupport()
        }
        requireView().findViewById<View>(R.id.appBarRightText).setOnClickListener {
            // Sends msgGroup and uid to clear unread messages. A true result shows a toast and
            // reloads the first page; false shows the failure toast. The last two lambdas show and
            // dismiss the progress dialog around the request.
            rxLifeScope.execute({
                val params = HashMap<String, Any?>().apply {
                    put("msgGroup", aty.msgGroup)
                    put("uid", UserConfigMMKV.getUser()?.uid)
                }
                val await = getRequest(
                    "/sys/message/app/clearMessage",
                    params,
                    false,
                    false,
                    CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE
                ).toParser(object : ResultBodyDataParser<Boolean>() {}).await()
                if (await) {
                    showSuccessToast(R.string.clear_unread)
                    loadMsgList()
                } else {
                    showErrorToast(R.string.operate_failure)
                }
            }, null, {
                showProgressDialog(R.string.clear_ing)
            }, {
                dismissProgressDialog()
            })

        }
        requireView().findViewById<SmartRefreshLayout>(R.id.msgRefreshLayout)
            .setOnLoadMoreListener {
                loadMsgList(true)
            }
        // If the row has a non-empty link, it opens in the web page. Otherwise only groups 1 to 3
        // open the detail fragment. In every case the row is marked read locally, redrawn, and
        // reported to the activity through readMessage.
        msgDetailAdapter.onContentClick = {
            aty.selectMsgItem = msgDetailAdapter.getItem(it)
            val link = aty.selectMsgItem?.link
            if (!link.isNullOrEmpty()) {
                ShowWebActivity.loadUrl(getSupportActivity(), link)
            } else {
                aty.selectMsgItem?.toDetailContentFragmentByGroup()
            }
            aty.selectMsgItem?.readState = 1
            msgDetailAdapter.notifyItemChanged(it)
            aty.readMessage()
        }
        // Confirming and cancelling both close the swipe menu. On confirm, one duid is posted as a
        // JSON array and the row is removed from the adapter without reloading the list.
        msgDetailAdapter.onDeleteMsg = { item, position ->
            val msgItem = msgDetailAdapter.getItem(position)
            newAlertDialog(R.string.confirm_delete_msg, {
                item.quickClose()
                rxLifeScope.launch {
                    val duids = listOf(msgItem.duid)
                    val param = RxHttp.postJsonArray("/sys/message/app/del/batch").apply {
                        addAll(parseToJson(duids))
                        addHeader("decrypt", "0")
                        setDecoderEnabled(false)
                    }
                    param.toParser(object : ResultBodyParser<Any>() {}).await()
                    msgDetailAdapter.removeData(msgItem)
                }
            }, {
                item.quickClose()
            })
        }
        // Writes isCheck on every loaded entity, then rebinds all rows so each checkbox picks up
        // the new value.
        requireView().findViewById<CheckBox>(R.id.allSelectCheck).setOnCheckedChangeListener { _, isChecked ->
            msgDetailAdapter.collection?.forEach {
                it.isCheck = isChecked
            }
            msgDetailAdapter.notifyItemRangeChanged(
                0,
                msgDetailAdapter.itemCount,
                R.id.allSelectCheck
            )
        }
        // Sends only rows that are both checked and unread and have a duid. For example, with
        // three checked rows of which one is unread, one id is sent; if every checked row is
        // already read, nothing is sent and no toast appears.
        requireView().findViewById<View>(R.id.read).setOnClickListener {
            msgDetailAdapter.collection?.let { data ->
                if (data.any { it.isCheck }) {
                    val uids =
                        data.filter { it.isCheck && it.readState == 0 }.mapNotNull { it.duid }
                    if (uids.isNotEmpty()) {
                        rxLifeScope.execute({
                            val param = RxHttp.postJsonArray("/sys/message/app/read/batch").apply {
                                addAll(parseToJson(uids))
                                addHeader("decrypt", "0")
                                setDecoderEnabled(false)
                            }
                            param.toParser(object : ResultBodyParser<Any>() {}).await()
                            showSuccessToast(R.string.operate_success)
                            loadMsgList()
                        }, null, {
                            showProgressDialog(R.string.operating)
                        }, {
                            dismissProgressDialog()
                        })
                    }
                }
            }
        }
        // Collects every checked row with a non-null duid and asks for confirmation before posting
        // them. After the request the list is reloaded from the first page.
        requireView().findViewById<View>(R.id.del).setOnClickListener {
            msgDetailAdapter.collection?.let { data ->
                if (data.any { it.isCheck }) {
                    val uids = data.filter { it.isCheck }.mapNotNull { it.duid }
                    if (uids.isNotEmpty()) {
                        newAlertDialog(R.string.confirm_delete_select_msg, {
                            rxLifeScope.execute({
                                val param = RxHttp.postJsonArray("/sys/message/app/del/batch").apply {
                                    addAll(parseToJson(uids))
                                    addHeader("decrypt", "0")
                                    setDecoderEnabled(false)
                                }
                                param.toParser(object : ResultBodyParser<Any>() {}).await()
                                showSuccessToast(R.string.delete_msg_success)
                                loadMsgList()
                            }, null, {
                                showProgressDialog(R.string.operating)
                            }, {
                                dismissProgressDialog()
                            })
                        })
                    }
                }
            }
        }
    }

    /**
     * Loads the first page when the fragment's extra setup step runs.
     */
    override fun doExtra() {
        loadMsgList()
    }

    /**
     * Loads one page of up to 50 messages. With loadMore set, the list is replaced rather than
     * appended if it is empty, because there is no last item to page from.
     */
    private fun loadMsgList(loadMore: Boolean = false) {
        rxLifeScope.execute({
            val isLoadMore = loadMore && msgDetailAdapter.itemCount > 0

            val params = HashMap<String, Any?>().apply {
                put("msgGroup", aty.msgGroup)
                put("uid", UserConfigMMKV.getUser()?.uid)
                put("pageSize", 50)
                // next page starts after the pid of the last loaded item
                if (isLoadMore) {
                    // For example, with 50 rows loaded, fieldIndex is the pid of the item at index
                    // 49.
                    put("fieldIndex", msgDetailAdapter.getItem(msgDetailAdapter.itemCount - 1).pid)
                }
            }

            val data = getRequest(
                "/sys/message/user/list/message",
                params,
                false,
                false,
                CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE
            ).toParser(object : ResultBodyArrayParser<MessageDetailItem>() {})
                .await()

            // Load-more appends the new page; a normal load replaces all rows, which also clears
            // every row's isCheck state.
            if (isLoadMore) {
                msgDetailAdapter.addData(data)
            } else {
                msgDetailAdapter.setData(data)
            }

            // An empty result shows ListEmptyCallback; any rows restore the list.
            if (msgDetailAdapter.itemCount > 0) {
                loadService.showSuccess()
            } else {
                loadService.showCallback(ListEmptyCallback::class.java)
            }

        }, null, {
            showProgressDialog(R.string.loading)
        }, {
            // Runs in the final lambda so the load-more footer stops even after a failure. The
            // view is read with a null-safe call because the fragment's view may already be gone.
            dismissProgressDialog()
            view?.findViewById<SmartRefreshLayout>(R.id.msgRefreshLayout)
                ?.finishLoadMore()
        })
    }

    /**
     * Only groups 1 to 3 have a detail page; for any other group this does nothing.
     */
    private fun MessageDetailItem.toDetailContentFragmentByGroup() {
        when (this.msgGroup) {
            1, 2, 3 -> this@MsgDetailListFragment.start(MsgDetailContentFragment())
        }
    }

    override fun setViewLayout(): Int {
        return R.layout.fragment_msg_detail_list
    }
}
