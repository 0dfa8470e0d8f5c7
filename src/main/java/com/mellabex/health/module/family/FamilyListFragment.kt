/*
 * Shows the signed-in user's family members as a list and routes each row's actions to other
 * screens or to network calls. FamilyListFragment fetches the rows in doExtra and hands them to
 * FamilyInfoAdapter. In bindEvent it sets the adapter's callbacks, which pass back only a row
 * position, so the fragment looks the entity up again with getItem. Binding a watch goes through a
 * QR scan: the member's id is stored on the host activity before the scan starts and read back
 * when the scan result arrives. Once a first load has succeeded, the list is fetched again each
 * time the fragment becomes visible.
 */
package com.mellabex.health.module.family

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.os.bundleOf
import androidx.lifecycle.rxLifeScope
import androidx.recyclerview.widget.RecyclerView
import com.zenlenix.jkit.ResKit
import com.zenlenix.jkit.adapter.BaseRecyclerAdapter
import com.zenlenix.jkit.adapter.ListAdapter
import com.mellabex.health.R
import com.mellabex.health.common.CommonFragment
import com.mellabex.health.entity.FamilyRiskStatus
import com.mellabex.health.entity.RelativeX
import com.mellabex.health.image.ImageKit
import com.mellabex.health.mmkv.UserConfigMMKV
import com.mellabex.health.module.bind.BindWatchActivity
import com.mellabex.health.module.device.UserWatchInfoActivity
import com.mellabex.health.module.h5.ShowRechargeActivity
import com.mellabex.health.module.home.main.HealthHistoryActivity
import com.mellabex.health.module.home.mine.UserInfoActivity
import com.mellabex.health.module.launch.SplashScreenActivity
import com.mellabex.health.module.scan.ScanQRCodeActivity
import com.mellabex.health.network.ResultBodyArrayParser
import com.mellabex.health.network.ResultBodyParser
import com.mellabex.health.network.execute
import com.mellabex.health.network.getErrorMsg
import com.mellabex.health.network.getRequest
import com.mellabex.health.network.postRequest
import com.mellabex.health.tools.forColor
import com.mellabex.health.tools.forString
import com.mellabex.health.tools.newAlertDialog
import com.mellabex.health.tools.showCenterToast
import com.mellabex.health.tools.showErrorToast
import com.mellabex.health.tools.showSuccessToast
import com.mellabex.health.view.SwipeMenuLayout
import rxhttp.toParser
import rxhttp.wrapper.cahce.CacheMode

class FamilyListFragment : CommonFragment() {

    /**
     * The host must be a FamilyManageActivity. Because of lazy, the cast happens on first use, and
     * any other host throws ClassCastException at that point.
     */
    private val aty by lazy { supportActivity as FamilyManageActivity }

    /**
     * Built in initialize. Touching it before then throws UninitializedPropertyAccessException.
     */
    lateinit var familyInfoAdapter: FamilyInfoAdapter
    /**
     * Stays false until a doExtra request succeeds. onSupportVisible reloads only when it is true,
     * so a failed first load is not retried there.
     */
    private var isLoaded = false
    override fun setViewLayout(): Int {
        return R.layout.fragment_family_list
    }

    /**
     * Registered in a field initializer, which runs while the fragment is created, before the
     * point where registerForActivityResult may no longer be called. A cancelled or failed scan
     * does nothing.
     */
    private val scanActivityLauncher =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) {
            if (it.resultCode == Activity.RESULT_OK) {
                // The scanned code comes back under the "arg1" extra. If that extra is missing it
                // is null and is passed on as null.
                val imei = it.data?.getStringExtra("arg1")
                val intent = Intent(supportActivity, BindWatchActivity::class.java)
                // Read from the activity rather than captured, because the result callback has no
                // row position; onBindWatch stored the id there before launching the scan.
                intent.putExtra("arg1", aty.selectFamilyUserId)
                intent.putExtra("arg2", imei)
                startActivity(intent)
            }
        }


    override fun initialize() {
        setAppBarTitle(R.string.my_family)
        setAppBarOptionButton(R.drawable.ic_add_in_circle)
        familyInfoAdapter = FamilyInfoAdapter(supportActivity)
        requireView().findViewById<RecyclerView>(R.id.familyRecyclerView).adapter =
            familyInfoAdapter
    }

    override fun bindEvent() {
        requireView().findViewById<View>(R.id.appBarLeftButton).setOnClickListener {
            supportActivity.onBackPressedSupport()
        }
        requireView().findViewById<View>(R.id.appBarRightButton).setOnClickListener {
            // The cap is on the number of rows currently in the adapter. With 10 rows, adding is
            // refused with a toast.
            if (familyInfoAdapter.itemCount >= 10) {
                showCenterToast(R.string.family_cout_limit)
            } else {
                // "add" mode passes no member fields. Edit mode below also passes the id, nickname
                // and relation under arg4 to arg6.
                start(FamilyBasicEditFragment().apply {
                    arguments = bundleOf("arg1" to "add")
                })
            }
        }
        familyInfoAdapter.onContentClick = {
            Intent(supportActivity, UserInfoActivity::class.java).apply {
                putExtra("arg1", familyInfoAdapter.getItem(it).familyUserId)
            }.apply {
                startActivity(this)
            }
        }
        familyInfoAdapter.onFamilyEdit = { pos ->
            val item = familyInfoAdapter.getItem(pos)
            start(FamilyBasicEditFragment().apply {
                arguments = bundleOf(
                    "arg1" to "edit",
                    "arg4" to item.familyUserId,
                    "arg5" to item.nickName,
                    "arg6" to item.relation
                )
            })
        }
        familyInfoAdapter.onCheckHealthAnalyze = {
            Intent(supportActivity, HealthHistoryActivity::class.java).apply {
                putExtra("arg1", familyInfoAdapter.getItem(it).familyUserId)
            }.apply {
                startActivity(this)
            }
        }
        familyInfoAdapter.onCheckWatch = {
            val currentUserId = familyInfoAdapter.getItem(it).familyUserId
            Intent(supportActivity, UserWatchInfoActivity::class.java).apply {
                putExtra("arg1", currentUserId)
            }.apply {
                startActivity(this)
            }

        }
        // The id is saved on the activity first so that scanActivityLauncher's callback can find
        // it after the scan returns.
        familyInfoAdapter.onBindWatch = { pos ->
            aty.selectFamilyUserId = familyInfoAdapter.getItem(pos).familyUserId
            Intent(
                supportActivity,
                ScanQRCodeActivity::class.java
            ).apply {
                putExtra("arg1", aty.selectFamilyUserId)
            }.apply {
                scanActivityLauncher.launch(this)
            }
        }
        familyInfoAdapter.onOpenMember = {
            val item = familyInfoAdapter.getItem(it).familyUserId
            ShowRechargeActivity.showVipCenter(supportActivity, item)
        }

        // Asks for confirmation, then posts an unbind request. On success it shows a toast, closes
        // the swipe menu, moves the family selection back to the user's own uid if needed, and
        // drops the row locally. On failure it closes the menu and shows the error. A progress
        // dialog stays up for the length of the call.
        familyInfoAdapter.onDelFamily = { swipeLayout, pos ->
            val familyId = familyInfoAdapter.getItem(pos).familyUserId
            newAlertDialog(R.string.confirm_delete_family, {
                rxLifeScope.execute({
                    val param = hashMapOf<String, Any?>()
                    param["familyUserId"] = familyId
                    // If no user is stored, the uid is sent as null.
                    param["mainUserId"] = UserConfigMMKV.user?.uid
                    val response = postRequest(
                        "/family/unbind", param, false, false,
                        CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE
                    )
                    // The response body is ignored. await throws on an error result, which skips
                    // the success steps below and runs the error lambda instead.
                    response.toParser(object : ResultBodyParser<Any>() {}).await()
                    showSuccessToast(R.string.delete_family_success)
                    swipeLayout.quickClose()
                    // Only when the removed member is the selected family does currentFamilyId
                    // fall back to the user's own uid. With no stored user, nothing changes.
                    if (familyId == UserConfigMMKV.selectedFamilyId) {
                        UserConfigMMKV.user?.uid?.let {
                            UserConfigMMKV.currentFamilyId = it
                        }
                    }
                    // Uses the position captured when the row was bound and clicked, not a fresh
                    // lookup by id.
                    familyInfoAdapter.removeData(pos)
                }, {
                    swipeLayout.quickClose()
                    showErrorToast(getErrorMsg(it))
                }, {
                    showProgressDialog(R.string.operating)
                }, {
                    dismissProgressDialog()
                })
            })
        }
        // Connecting an existing account is subject to the same 10-row cap as adding one.
        requireView().findViewById<View>(R.id.bindFamily).setOnClickListener {
            if (familyInfoAdapter.itemCount >= 10) {
                showCenterToast(R.string.family_cout_limit)
            } else {
                start(FamilyConnectFragment())
            }
        }
    }

    /**
     * Fetches the members for the current user's uid and replaces the whole adapter list. No error
     * handler is given, so a failure only dismisses the progress dialog, leaving the list and
     * isLoaded unchanged.
     */
    override fun doExtra() {
        rxLifeScope.execute({
            val param = hashMapOf<String, Any?>()
            param["mainUserId"] = UserConfigMMKV.user?.uid
            val data = getRequest(
                "/family/getFms", param, false, false,
                CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE
            ).toParser(object : ResultBodyArrayParser<RelativeX>() {}).await()
            familyInfoAdapter.setData(data)
            isLoaded = true
        }, null, {
            showProgressDialog(R.string.loading)
        }, {
            dismissProgressDialog()
        })
    }


    /**
     * Refreshes on every return to this screen, for example after editing or binding, but only
     * after the first load has succeeded.
     */
    override fun onSupportVisible() {
        super.onSupportVisible()
        if (isLoaded) {
            doExtra()
        }
    }


    companion object {

        /**
         * Binds one RelativeX per row. Tap handling is delegated through nullable callbacks, so a
         * tap does nothing while its callback is unset.
         */
        class FamilyInfoAdapter(context: Context) :
            ListAdapter<RelativeX>(context, null) {
            init {
                // getItemId below returns the position, so ids follow row slots, not members.
                setHasStableIds(true)
            }

            var onContentClick: ((Int) -> Unit)? = null
            var onCheckHealthAnalyze: ((Int) -> Unit)? = null
            var onCheckWatch: ((Int) -> Unit)? = null
            var onBindWatch: ((Int) -> Unit)? = null
            var onOpenMember: ((Int) -> Unit)? = null
            var onFamilyEdit: ((Int) -> Unit)? = null
            /**
             * Also receives the row's swipe layout, so the caller can close the menu after the
             * delete finishes.
             */
            var onDelFamily: ((SwipeMenuLayout, Int) -> Unit)? = null

            override fun setViewLayout(type: Int): Int {
                return R.layout.item_rv_family_info
            }

            @SuppressLint("SetTextI18n")
            override fun fillContent(
                holder: BaseRecyclerAdapter.Holder,
                position: Int,
                entity: RelativeX
            ) {
                // A row for the signed-in user hides the edit button and shows the "me" title and
                // the stored nickname in place of the relation and the entity's nickname.
                val isCurrentUser = entity.familyUserId == UserConfigMMKV.user?.uid
                holder.containerView!!.findViewById<View>(R.id.editFamily).visibility =
                    if (isCurrentUser) View.GONE
                    else View.VISIBLE

                holder.containerView!!.findViewById<TextView>(R.id.familyTitle).text =
                    if (isCurrentUser) forString(R.string.me)
                    else entity.relation

                holder.containerView!!.findViewById<ImageView>(R.id.familyAvatar)
                    .let { imageView ->
                        ImageKit.with(context)
                            .load(entity.requireAvatar)
                            .centerCrop()
                            .avatar()
                            .into(imageView)
                    }

                holder.containerView!!.findViewById<TextView>(R.id.familyName).text =
                    if (isCurrentUser) UserConfigMMKV.user?.nickName
                    else entity.nickName

                // Only the first row cannot be swiped open, so it has no delete action.
                holder.containerView!!.findViewById<SwipeMenuLayout>(R.id.swipeMenuLayout).also {
                    it.setSwipeEnable(position != 0)
                }

                // Each listener captures the position at bind time; the fragment turns it back
                // into an entity with getItem.
                holder.containerView!!.findViewById<View>(R.id.familyInfoLayout).setOnClickListener {
                    onContentClick?.invoke(position)
                }

                holder.containerView!!.findViewById<View>(R.id.openMemberTip).setOnClickListener {
                    onOpenMember?.invoke(position)
                }
                holder.containerView!!.findViewById<View>(R.id.checkAnalyze).setOnClickListener {
                    onCheckHealthAnalyze?.invoke(position)
                }
                holder.containerView!!.findViewById<View>(R.id.checkWatch).setOnClickListener {
                    onCheckWatch?.invoke(position)
                }
                holder.containerView!!.findViewById<View>(R.id.familyBindWatch).setOnClickListener {
                    onBindWatch?.invoke(position)
                }

                holder.containerView!!.findViewById<View>(R.id.editFamily).setOnClickListener {
                    onFamilyEdit?.invoke(position)
                }

                holder.containerView!!.findViewById<View>(R.id.delFamily).setOnClickListener {
                    onDelFamily?.invoke(
                        holder.containerView!!.findViewById<SwipeMenuLayout>(R.id.swipeMenuLayout),
                        position
                    )
                }
                // A member with neither phone nor email gets only the bind-watch button. The
                // return after these four visibility settings skips all status, battery, risk and
                // VIP binding for that row.
                val isContactEmpty = entity.phone.isNullOrEmpty() && entity.email.isNullOrEmpty()
                holder.containerView!!.findViewById<View>(R.id.familyMainInfoLayout).visibility =
                    if (!isContactEmpty) View.VISIBLE
                    else View.GONE

                holder.containerView!!.findViewById<View>(R.id.familyBindWatch).visibility =
                    if (isContactEmpty) View.VISIBLE
                    else View.GONE

                holder.containerView!!.findViewById<View>(R.id.checkWatch).visibility =
                    if (!isContactEmpty) View.VISIBLE
                    else View.GONE
                holder.containerView!!.findViewById<View>(R.id.checkAnalyze).visibility =
                    if (!isContactEmpty) View.VISIBLE
                    else View.GONE

                if (isContactEmpty) return

                val status = entity.online
                // online 0 or 1 counts as connected. Any other value, or null, gets the
                // disconnected icon, the text_4 status colour and hidden battery views. For
                // example, online = 2 hides the battery but keeps the check buttons, because
                // status is not null.
                val isOnline = status == 1 || status == 0
                holder.containerView!!.findViewById<View>(R.id.familyBattery).visibility =
                    if (isOnline) View.VISIBLE else View.GONE
                // electric is a string. "80" gives progress 80 and the text "80%". A null or
                // non-numeric value sets the progress to 65.
                holder.containerView!!.findViewById<ProgressBar>(R.id.familyBattery).progress =
                    entity.electric?.toIntOrNull() ?: 65
                holder.containerView!!.findViewById<View>(R.id.familyBatteryValue).visibility =
                    if (isOnline) View.VISIBLE else View.GONE
                holder.containerView!!.findViewById<TextView>(R.id.familyBatteryValue).text =
                    "${entity.electric}%"
                // Once contact info exists, a null status overrides the contact-based choice
                // above: it hides both check buttons and shows bind-watch instead.
                holder.containerView!!.findViewById<View>(R.id.checkWatch).visibility =
                    if (status == null) View.GONE
                    else View.VISIBLE
                holder.containerView!!.findViewById<View>(R.id.checkAnalyze).visibility =
                    if (status == null) View.GONE
                    else View.VISIBLE
                holder.containerView!!.findViewById<View>(R.id.familyBindWatch).visibility =
                    if (status == null) View.VISIBLE
                    else View.GONE

                holder.containerView!!.findViewById<ImageView>(R.id.familyStatusIcon).setImageResource(
                    when {
                        status == 0 || status == 1 ->
                            if (isCurrentUser) R.drawable.ic_wear_status_connect
                            else R.mipmap.ic_wear_status_family_connect

                        else -> R.drawable.ic_wear_status_disconnect
                    }
                )

                // The colour defaults to text_4 and switches to text_1 only for the connected
                // values 0 and 1.
                holder.containerView!!.findViewById<TextView>(R.id.familyStatus).setTextColor(
                    ResKit.forAttrColor(context, R.attr.text_4).let {
                        if (status == 0 || status == 1) ResKit.forAttrColor(context, R.attr.text_1)
                        else it
                    }
                )
                holder.containerView!!.findViewById<TextView>(R.id.familyStatus).text = entity.onlineStr

                // A null riskStatus is treated as 0, which hides the label. Only 1 to 4 show it.
                val statusValue = entity.riskStatus ?: 0
                holder.containerView!!.findViewById<View>(R.id.familyLabel).visibility =
                    if (statusValue in 1..4) View.VISIBLE
                    else View.GONE
                // The FamilyRiskStatus entry whose status matches supplies the label text, colour
                // and background tint. If none matches, the label is left as previously set.
                val statusType = FamilyRiskStatus.values().firstOrNull {
                    it.status == statusValue
                }
                statusType?.also {
                    holder.containerView!!.findViewById<TextView>(R.id.familyLabel).also { label ->
                        label.setText(it.labelResId)
                        label.setTextColor(forColor(it.colorResId))
                        label.backgroundTintList =
                            ColorStateList.valueOf(forColor(it.bgColorResId))
                    }
                }
                // memberState 1 shows the VIP mark; any other value, including null, shows the
                // non-VIP mark.
                holder.containerView!!.findViewById<ImageView>(R.id.vipStatus).setImageResource(
                    if (entity.memberState == 1) R.mipmap.ic_vip_mark
                    else R.mipmap.ic_no_vip_mark
                )

                // The prompt to open membership is hidden for members, and for everyone while
                // SplashScreenActivity.isPreviewingVersion is true.
                holder.containerView!!.findViewById<View>(R.id.openMemberTip).visibility =
                    if ((entity.memberState == 1) || SplashScreenActivity.isPreviewingVersion) View.GONE
                    else View.VISIBLE
            }

            /**
             * The position serves as the stable id. After a removal, the rows that follow change
             * ids.
             */
            override fun getItemId(position: Int): Long {
                return position.toLong()
            }
        }
    }
}
