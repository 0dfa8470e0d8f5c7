/*
 * Shows the people bound to the current user as relatives and lets the user remove one of those
 * bindings. initialize wraps the recycler view in a LoadSir load service and attaches the adapter.
 * bindEvent connects the adapter's delete callback to a confirmation dialog that posts an unbind
 * request. doExtra fetches the list and switches the load service between its empty and success
 * states. A successful unbind calls doExtra again, so the list is reloaded from the server. The
 * lateinit adapter and load service must be set by initialize before bindEvent or doExtra use
 * them.
 */
package com.mellabex.health.module.home.mine

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.rxLifeScope
import androidx.recyclerview.widget.RecyclerView
import com.zenlenix.jkit.TimeKit
import com.zenlenix.jkit.adapter.BaseRecyclerAdapter
import com.zenlenix.jkit.adapter.ListAdapter
import com.zenlenix.loadinglayout.LoadService
import com.zenlenix.loadinglayout.LoadSir
import com.mellabex.health.R
import com.mellabex.health.common.CommonActivity
import com.mellabex.health.entity.RelativeBind
import com.mellabex.health.image.ImageKit
import com.mellabex.health.loadsir.ListEmptyCallback
import com.mellabex.health.mmkv.UserConfigMMKV
import com.mellabex.health.network.ResultBodyArrayParser
import com.mellabex.health.network.ResultBodyParser
import com.mellabex.health.network.execute
import com.mellabex.health.network.getRequest
import com.mellabex.health.network.postRequest
import com.mellabex.health.tools.forString
import com.mellabex.health.tools.newAlertDialog
import com.mellabex.health.tools.showCenterToast
import rxhttp.toParser
import rxhttp.wrapper.cahce.CacheMode

class PeopleFollowMeActivity : CommonActivity() {

    /**
     * Assigned in initialize, and used by doExtra to switch between the empty view and the list.
     */
    private lateinit var loadService: LoadService<Any?>
    private lateinit var relativeBindAdapter: RelativeBindAdapter

    companion object {
        class RelativeBindAdapter(context: Context) : ListAdapter<RelativeBind>(context, null) {

            /**
             * The activity sets this in bindEvent and it receives the row position; while it is
             * null, delete taps do nothing.
             */
            var onDelUser: ((Int) -> Unit)? = null

            override fun setViewLayout(type: Int): Int {
                return R.layout.item_rv_relative_bind
            }

            override fun fillContent(holder: BaseRecyclerAdapter.Holder, position: Int, entity: RelativeBind) {
                val userAvatar = holder.containerView?.findViewById<ImageView>(R.id.userAvatar)
                val delUser = holder.containerView?.findViewById<View>(R.id.delUser)
                val userName = holder.containerView?.findViewById<TextView>(R.id.userName)
                val userPhone = holder.containerView?.findViewById<TextView>(R.id.userPhone)
                val bindTime = holder.containerView?.findViewById<TextView>(R.id.bindTime)
                // The listener captures the position from the latest bind of this row, and the
                // activity uses it to look up the item.
                delUser!!.setOnClickListener {
                    if (onDelUser != null) {
                        onDelUser!!.invoke(position)
                    }
                }
                ImageKit.with(context).load(entity.requireAvatar).centerCrop().avatar().into(userAvatar!!)
                // When nickName is null the account userName is shown, and when phone is null the
                // email is shown.
                userName!!.text = entity.nickName ?: entity.userName
                userPhone!!.text = entity.phone ?: entity.email
                // createTimeMillis is formatted with the date pattern taken from the yyyy_mm_dd
                // string resource.
                bindTime!!.text = TimeKit.toPatternString(entity.createTimeMillis, forString(R.string.yyyy_mm_dd))
            }
        }
    }

    override fun setViewLayout() = R.layout.activity_people_follow_me

    override fun initialize() {
        setAppBarTitle(R.string.people_follow_me)
        // Registering the recycler view lets the load service replace it with a callback view,
        // such as the empty view, or show it again.
        loadService = LoadSir.getDefault().register(findViewById<RecyclerView>(R.id.relativeBindRecyclerView))
        // Changes the empty view's text to the no-people message for this screen.
        loadService.setCallBack(ListEmptyCallback::class.java) { _, view ->
            view.findViewById<TextView>(R.id.emptyText).setText(R.string.no_people_follow_you_yet)
        }
        relativeBindAdapter = RelativeBindAdapter(this)
        findViewById<RecyclerView>(R.id.relativeBindRecyclerView).adapter = relativeBindAdapter
    }

    override fun bindEvent() {
        findViewById<ImageView>(R.id.appBarLeftButton).setOnClickListener {
            onBackPressedSupport()
        }
        relativeBindAdapter.onDelUser = { position ->
            val relativeBind = relativeBindAdapter.getItem(position)
            newAlertDialog(
                forString(R.string.format_confirm_cancel_relation).format(relativeBind.nickName),
                noRes = R.string.do_not_relieve,
                yesRes = R.string.relieve_connect,
                confirm = {
                    rxLifeScope.execute({
                        // The current user's uid is sent as familyUserId and the row's mainUserId
                        // as the main user, with type 2; the cache mode allows a cached response
                        // when the network fails.
                        postRequest(
                            "/family/unbind", hashMapOf(
                                "familyUserId" to UserConfigMMKV.user?.uid,
                                "mainUserId" to relativeBind.mainUserId,
                                "type" to 2,
                            ), false, false, CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE
                        ).toParser(object : ResultBodyParser<Any>() {}).await()
                        // The toast and the reload run only after await returns without throwing.
                        showCenterToast(R.string.unbind_relative_success)
                        doExtra()
                    }, null, {
                        showProgressDialog(R.string.operating)
                    }, {
                        dismissProgressDialog()
                    })
                }
            )
        }
    }

    override fun doExtra() {
        rxLifeScope.execute({
            // The uid is null when no user is stored in UserConfigMMKV, and it is sent as it is.
            val list = getRequest(
                "/family/selectMainUserList", hashMapOf("uid" to UserConfigMMKV.user?.uid),
                false, false, CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE
            ).toParser(object : ResultBodyArrayParser<RelativeBind>() {}).await()

            // The adapter is updated before the state switch, so the success view shows the new
            // rows.
            relativeBindAdapter.setData(list)

            // A list with zero items shows the empty callback with its custom text; any other size
            // shows the list.
            if (list.size <= 0) {
                loadService.showCallback(ListEmptyCallback::class.java)
            } else {
                loadService.showSuccess()
            }
        }, null, {
            showProgressDialog(R.string.loading)
        }, {
            dismissProgressDialog()
        })
    }
}
