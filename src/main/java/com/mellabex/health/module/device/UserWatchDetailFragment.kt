/*
 * Shows a read-only list of a watch's details, taking the model info from whichever host activity
 * holds it. initialize builds the adapter, attaches it to the recycler view and fills it once with
 * seven title and content rows. bindEvent wires the app bar back button to the host's back
 * handling.
 */
package com.mellabex.health.module.device

import android.content.Context
import com.zenlenix.jkit.adapter.BaseRecyclerAdapter
import com.zenlenix.jkit.adapter.ListAdapter
import com.mellabex.health.R
import com.mellabex.health.common.CommonFragment
import com.mellabex.health.entity.DeviceModelInfo
import com.mellabex.health.entity.WatchDetail
import com.mellabex.health.module.bind.BindWatchActivity
import com.mellabex.health.tools.addPaddingItemDecoration
import com.mellabex.health.tools.forColor
import com.mellabex.health.tools.forString
import kotlinx.android.synthetic.main.fragment_user_watch_detail.*
import kotlinx.android.synthetic.main.item_rv_watch_detail.view.*

class UserWatchDetailFragment : CommonFragment() {

    companion object {
        /**
         * Each row shows a title and a content string; the content text colour is the only thing
         * that can change.
         */
        class WatchDetailAdapter(context: Context): ListAdapter<WatchDetail>(context) {
            override fun setViewLayout(type: Int) = R.layout.item_rv_watch_detail

            override fun fillContent(holder: BaseRecyclerAdapter.Holder, position: Int, entity: WatchDetail) {
                holder.containerView.watchDetailTitle.text = entity.title
                holder.containerView.watchDetailContent.text = entity.content
                // Matches on the localized text, so only a row whose content reads exactly as the
                // activated string is recoloured.
                if (entity.content == forString(R.string.activated)) {
                    holder.containerView.watchDetailContent.setTextColor(forColor(R.color.label_normal))
                }
            }
        }
    }

    // Resolved once, on first use, from the host activity. Any other host type yields null, and
    // every row then falls back to its default.
    private val modelInfo: DeviceModelInfo? by lazy {
        when (supportActivity) {
            is UserWatchInfoActivity -> (supportActivity as? UserWatchInfoActivity)?.modelInfo
            is BindWatchActivity -> (supportActivity as? BindWatchActivity)?.modelInfo
            else -> null
        }
    }

    private lateinit var watchDetailAdapter: WatchDetailAdapter

    override fun setViewLayout() = R.layout.fragment_user_watch_detail

    override fun initialize() {
        setAppBarTitle(R.string.device_detail)

        watchDetailAdapter = WatchDetailAdapter(supportActivity)
        watchDetailRecyclerView.adapter = watchDetailAdapter
        watchDetailRecyclerView.addPaddingItemDecoration()

        // Rows appear in this fixed order. A state of 1 shows activated, while any other state, or
        // no model info, shows unactivated; a missing online string shows unbind. For example,
        // with modelInfo null the rows read unactivated, unbind, then five empty contents.
        watchDetailAdapter.setData(
            arrayOf(
                WatchDetail(forString(R.string.activate_status), forString(if (modelInfo?.state == 1) R.string.activated else R.string.unactivated)),
                WatchDetail(forString(R.string.device_status), modelInfo?.onlineStr ?: forString(R.string.unbind)),
                WatchDetail(forString(R.string.device_model), modelInfo?.deviceModel ?: ""),
                WatchDetail(forString(R.string.device_num), modelInfo?.uuid ?: ""),
                WatchDetail(forString(R.string.iot_num), modelInfo?.number ?: ""),
                WatchDetail(forString(R.string.factory), modelInfo?.factoryName ?: ""),
                WatchDetail(forString(R.string.version_num), modelInfo?.deviceVersion ?: ""),
            ).toMutableList()
        )
    }

    override fun bindEvent() {
        appBarLeftButton.setOnClickListener { supportActivity.onBackPressedSupport() }
    }
}
