/*
 * Lists one family member's geofences inside FenceSettingActivity and opens a detail or create
 * screen on tap. initialize builds the adapter and loading-state wrapper, bindEvent wires clicks,
 * and doExtra fetches the list; the latter two use fenceAdapter, so initialize must run first. The
 * tapped fence reaches child fragments through the activity's selectFence field, and a RESULT_OK
 * from either child triggers a fresh fetch.
 */
package com.mellabex.health.module.fence

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.lifecycle.rxLifeScope
import androidx.recyclerview.widget.RecyclerView

import com.zenlenix.jkit.adapter.BaseRecyclerAdapter
import com.zenlenix.jkit.adapter.ListAdapter
import com.zenlenix.loadinglayout.LoadService
import com.zenlenix.loadinglayout.LoadSir
import com.mellabex.health.R
import com.mellabex.health.common.CommonFragment
import com.mellabex.health.entity.Fence
import com.mellabex.health.loadsir.ListEmptyCallback
import com.mellabex.health.mmkv.UserConfigMMKV
import com.mellabex.health.network.execute
import com.mellabex.health.network.getRequest
import com.mellabex.health.tools.addPaddingItemDecoration

import java.util.HashMap

import rxhttp.toParser
import rxhttp.wrapper.cahce.CacheMode

class FenceListFragment : CommonFragment() {

    companion object {
        /**
         * One request code serves both the detail and create screens, so onFragmentResult reloads
         * after either.
         */
        private const val fenceEditRequestCode = 10004

        class FenceAdapter(context: Context) : ListAdapter<Fence>(context, null) {
            override fun setViewLayout(type: Int): Int = R.layout.item_rv_fun_style1

            override fun fillContent(holder: BaseRecyclerAdapter.Holder, position: Int, entity: Fence) {
                // Every row uses the same location icon; only the name varies per fence.
                holder.containerView!!.findViewById<ImageView>(R.id.funIcon).setImageResource(R.drawable.ic_default_location)
                holder.containerView!!.findViewById<TextView>(R.id.funName).text = entity.name
            }
        }
    }

    /**
     * The cast throws if this fragment is hosted by any other activity.
     */
    private val aty: FenceSettingActivity by lazy { supportActivity as FenceSettingActivity }

    private lateinit var fenceAdapter: FenceAdapter

    private lateinit var loadSir: LoadService<Any>

    override fun setViewLayout(): Int = R.layout.fragment_fence_list

    override fun initialize() {
        setAppBarTitle(R.string.fence_setting)

        fenceAdapter = FenceAdapter(supportActivity)
        requireView().findViewById<RecyclerView>(R.id.fenceRecyclerView).adapter = fenceAdapter

        requireView().findViewById<RecyclerView>(R.id.fenceRecyclerView).addPaddingItemDecoration()

        // Registered on the RecyclerView so the empty placeholder replaces the list itself.
        loadSir = LoadSir.getDefault().register(requireView().findViewById(R.id.fenceRecyclerView))
    }

    override fun bindEvent() {
        requireView().findViewById<View>(R.id.appBarLeftButton).setOnClickListener {
            supportActivity.onBackPressedSupport()
        }

        fenceAdapter.setOnItemClickBlock { _, pos, _ ->
            aty.selectFence = fenceAdapter.getItem(pos)
            startForResult(FenceDetailFragment(), fenceEditRequestCode)
        }

        requireView().findViewById<View>(R.id.addNewFence).setOnClickListener {
            // Cleared so the create screen does not see a previously tapped fence.
            aty.selectFence = null
            startForResult(FenceCreateFragment(), fenceEditRequestCode)
        }
    }

    override fun doExtra() {
        rxLifeScope.execute({
            // Reset on every load, dropping any selection left from a child screen.
            aty.selectFence = null
            val params = HashMap<String, Any?>()
            params["familyUserId"] = aty.userId
            params["mainUserId"] = UserConfigMMKV.user?.uid
            // This cache mode makes a failed network call return the last cached list instead.
            val list = getRequest(
                "/geography/fence/list/by/user", params, false, false,
                CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE
            ).toParser(FenceListParser()).await()

            fenceAdapter.setData(list)

            // An empty list, e.g. a user with zero fences, shows the empty-state callback instead
            // of a blank list.
            if (fenceAdapter.itemCount > 0) {
                loadSir.showSuccess()
            } else {
                loadSir.showCallback(ListEmptyCallback::class.java)
            }
        }, null, {
            // The third block shows the progress dialog and the trailing block dismisses it.
            showProgressDialog(R.string.loading)
        }) {
            dismissProgressDialog()
        }
    }

    override fun onFragmentResult(requestCode: Int, resultCode: Int, data: Bundle?) {
        super.onFragmentResult(requestCode, resultCode, data)

        // A cancelled or non-OK child result leaves the current list untouched.
        if (resultCode == Activity.RESULT_OK && requestCode == fenceEditRequestCode) {
            doExtra()
        }
    }
}
