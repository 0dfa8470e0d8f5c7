/*
 * The adapter is built when the content view is created. Each onShowing then starts a request tied
 * to the context's lifecycle, which fills the adapter and toggles the empty hint. The request asks
 * for message group 3, at most 50 items, and reads the cache when the network fails. A tap reports
 * the tapped message's pid to the listener and closes the popup.
 */
package com.mellabex.health.common

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.rxLifeScope
import androidx.recyclerview.widget.RecyclerView
import com.zenlenix.jkit.adapter.BaseRecyclerAdapter
import com.zenlenix.jkit.adapter.ListAdapter
import com.mellabex.health.R
import com.mellabex.health.entity.HomePreWarnMsg
import com.mellabex.health.mmkv.UserConfigMMKV
import com.mellabex.health.network.Api
import com.mellabex.health.network.ResultBodyArrayParser
import com.mellabex.health.network.execute
import com.mellabex.health.network.getRequest
import razerdp.basepopup.BasePopupWindow
import rxhttp.toParser
import rxhttp.wrapper.cahce.CacheMode

/**
 * The signed-in user's pre-warning messages, loaded each time the popup shows; a tap hands the
 * message's pid on.
 */
class PreWarnListPopup(context: Context) : BasePopupWindow(context) {

    /**
     * Set through setOnItemClick. When it is null, a tap only dismisses the popup.
     */
    private var onItemClick: ((Long) -> Unit)? = null

    /**
     * Assigned in onViewCreated, which must run before onShowing uses it.
     */
    private lateinit var msgAdapter: PreWarnMsgAdapter

    init {
        // Setting the content view in init means the view exists before any show.
        setContentView(createPopupById(R.layout.popup_pre_warn_list))
    }

    override fun onViewCreated(contentView: View) {
        super.onViewCreated(contentView)
        msgAdapter = PreWarnMsgAdapter(context)
        contentView.findViewById<RecyclerView>(R.id.preWarnRecyclerView).adapter = msgAdapter
        msgAdapter.setOnItemClickBlock { _, position, _ ->
            onItemClick?.invoke(msgAdapter.getItem(position).pid)
            dismiss()
        }
    }

    fun setOnItemClick(block: (Long) -> Unit) {
        onItemClick = block
    }

    override fun onShowing() {
        // Only a LifecycleOwner context, such as a FragmentActivity, can run the request. Any
        // other context loads nothing, and the list keeps whatever data it already had.
        val owner = context as? LifecycleOwner ?: return
        // Runs in the owner's rxLifeScope, so the request is bound to that owner's lifecycle.
        owner.rxLifeScope.execute({
            // uid is null when no user is signed in, and the map then carries null for it.
            val list = getRequest(
                Api.Home.HOME_PRE_WARN_MSG_LIST,
                hashMapOf("msgGroup" to 3, "uid" to UserConfigMMKV.user?.uid, "pageSize" to 50),
                false,
                false,
                CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE
            ).toParser(object : ResultBodyArrayParser<HomePreWarnMsg>() {}).await()
            // Replaces the adapter's items with the fetched list.
            msgAdapter.setData(list)
            // The empty hint shows only for an empty result. Otherwise it is gone, so it takes no
            // space.
            contentView.findViewById<View>(R.id.preWarnEmpty).visibility =
                if (list.isEmpty()) View.VISIBLE else View.GONE
        })
    }

    companion object {
        /**
         * Lives in the companion so it holds no reference to the popup.
         */
        class PreWarnMsgAdapter(context: Context) : ListAdapter<HomePreWarnMsg>(context, null) {
            override fun setViewLayout(type: Int): Int = R.layout.item_rv_pre_warn_msg

            override fun fillContent(holder: BaseRecyclerAdapter.Holder, position: Int, entity: HomePreWarnMsg) {
                // containerView!! throws if the holder has no view.
                holder.containerView!!.apply {
                    findViewById<TextView>(R.id.msgTitle).text = entity.title
                    findViewById<TextView>(R.id.msgContent).text = entity.content
                    findViewById<TextView>(R.id.msgTime).text = entity.createTime
                    // readState 0 marks an unread message and shows the dot. Every other value
                    // hides it.
                    findViewById<View>(R.id.unreadDot).visibility =
                        if (entity.readState == 0) View.VISIBLE else View.GONE
                }
            }
        }
    }
}
