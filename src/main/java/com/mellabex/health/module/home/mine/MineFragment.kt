/*
 * Builds the user's profile screen. It shows three grids of function entries, a header with the
 * observed user's avatar, name, gender and age, and a membership panel filled from a VIP info
 * request. Each entry tap is routed by comparing the tapped item's display name against string
 * resources, and then opens an activity, a web page or a dialog. The VIP request runs on load and
 * again each time the screen becomes visible after the first load finished, and the isLoaded flag
 * coordinates the two. The health steward entry repeats that request to choose between the
 * membership prompt, the bound doctor's page and a doctor binding dialog.
 */
package com.mellabex.health.module.home.mine

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.rxLifeScope
import androidx.recyclerview.widget.RecyclerView
import com.zenlenix.jkit.TimeKit
import com.zenlenix.jkit.UIKit
import com.mellabex.health.R
import com.mellabex.health.common.CommonFragment
import com.mellabex.health.common.FunctionItemAdapter
import com.mellabex.health.common.VipOpenTipDialogFragment
import com.mellabex.health.entity.FunctionItem
import com.mellabex.health.entity.VipInfoEntity
import com.mellabex.health.mmkv.UserConfigMMKV
import com.mellabex.health.module.family.FamilyManageActivity
import com.mellabex.health.module.h5.ShowRechargeActivity
import com.mellabex.health.module.h5.ShowWebActivity
import com.mellabex.health.module.home.HomeActivity
import com.mellabex.health.module.launch.SplashScreenActivity
import com.mellabex.health.module.systemSet.SystemSetActivity
import com.mellabex.health.network.ResultBodyDataParser
import com.mellabex.health.network.execute
import com.mellabex.health.network.getRequest
import com.mellabex.health.network.postRequest
import com.mellabex.health.tools.addPaddingItemDecoration
import com.mellabex.health.tools.forString
import com.mellabex.health.tools.showErrorToast
import com.mellabex.health.tools.showIconToast
import com.mellabex.health.tools.showSuccessToast
import com.mellabex.health.view.AvatarView
import rxhttp.toParser
import rxhttp.tryAwait
import rxhttp.wrapper.cahce.CacheMode

/**
 * initialize must run before bindEvent, because bindEvent dereferences the lateinit adapters that
 * initFunList creates.
 */
class MineFragment: CommonFragment() {

    //我的
    private val fun1List = mutableListOf<FunctionItem>().apply {
        // Entries are matched later by their displayed text, so each name here must be distinct
        // and equal to one of the strings tested in onFunItemClick.
        add(FunctionItem(R.drawable.ic_my_device, forString(R.string.my_device), null, true))
        add(FunctionItem(R.drawable.ic_my_family, forString(R.string.my_family), null, true))
        add(FunctionItem(R.drawable.ic_report, forString(R.string.family_report), null, true))
        // isPreviewingVersion is read once, when the fragment is constructed. A hidden item is
        // dropped by the filter in initFunList rather than by the adapter.
        add(FunctionItem(R.drawable.ic_health_steward, forString(R.string.health_steward), null, true, isVisible = !SplashScreenActivity.isPreviewingVersion))//健康管家
        add(FunctionItem(R.drawable.ic_my_foot_print, forString(R.string.my_foot_print), null, true))
        add(FunctionItem(R.drawable.ic_connect, forString(R.string.people_follow_me), null, true))//关注我的人
        add(FunctionItem(R.drawable.ic_favorite, forString(R.string.my_favorite), null, true))//我的收藏
    }
    /**
     * Assigned in initFunList. Reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var funAdapter1: FunctionItemAdapter

    //常用功能
    private val fun2List = mutableListOf<FunctionItem>().apply {
        add(FunctionItem(R.drawable.ic_health_doc, forString(R.string.health_doc), null, true))
        add(FunctionItem(R.drawable.ic_target_set, forString(R.string.target_set), null, true))
        add(FunctionItem(R.drawable.ic_use_med, forString(R.string.remind_take_medicine), null, true))
    }
    private lateinit var funAdapter2: FunctionItemAdapter

    //通用设置：
    private val fun3List = mutableListOf<FunctionItem>().apply {
        add(FunctionItem(R.drawable.ic_feedback, forString(R.string.feedback), null, true))
        add(FunctionItem(R.drawable.ic_help_center, forString(R.string.help_center), null, true))
        add(FunctionItem(R.drawable.ic_setting2, forString(R.string.system_set), null, true))
    }
    private lateinit var funAdapter3: FunctionItemAdapter

    override fun setViewLayout() = R.layout.fragment_mine
    /**
     * Becomes true only after the first VIP request in doExtra has updated the panel, so
     * onSupportVisible never starts a refresh while the initial load is still pending.
     */
    private var isLoaded = false
    override fun initialize() {

        // Must come first, because bindEvent uses the adapters created here.
        initFunList()
    }
    override fun bindEvent() {
        requireView().findViewById<View>(R.id.setting).setOnClickListener {
            startActivity(Intent(supportActivity,SystemSetActivity::class.java))
        }
        // Observed with the fragment as lifecycle owner. The callback may receive null, which
        // clears the name and reduces gender and age to a single space.
        UserConfigMMKV.liveUser.observe(this) {
            requireView().findViewById<AvatarView>(R.id.userAvatar).auto(it)
            requireView().findViewById<TextView>(R.id.userName).text = it?.nickName
            // A null part becomes empty text. For example, genderStr "Male" with no ageStr gives
            // "Male " with a trailing space.
            requireView().findViewById<TextView>(R.id.userGenderAge).text = (it?.genderStr?:"")+" "+(it?.ageStr?:"")
            // In the previewing version the membership panel is hidden on every user update,
            // matching the health steward entry being filtered out of the first grid.
            if(SplashScreenActivity.isPreviewingVersion){
                UIKit.gone(requireView().findViewById(R.id.userMemberInfoLayout))
            }
        }
        requireView().findViewById<View>(R.id.memberActionBt).setOnClickListener {
            ShowRechargeActivity.showVipCenter(supportActivity)
        }
        requireView().findViewById<View>(R.id.userInfoLayout).setOnClickListener {
            //用户信息：
            startActivity(Intent(supportActivity,UserInfoActivity::class.java))
        }
        // All three adapters feed the same dispatcher. The position indexes the adapter's own
        // data, which for the first grid is the filtered list.
        funAdapter1.setOnItemClickBlock { _, position, _ ->
            onFunItemClick(funAdapter1.getItem(position).nameStr)
        }
        funAdapter2.setOnItemClickBlock { _, position, _ ->
            onFunItemClick(funAdapter2.getItem(position).nameStr)
        }
        funAdapter3.setOnItemClickBlock { _, position, _ ->
            onFunItemClick(funAdapter3.getItem(position).nameStr)
        }
    }

    override fun doExtra() {
        rxLifeScope.launch {
            //加载会员信息,是否会员？   到期时间？
            val user = UserConfigMMKV.getUser()
            // tryAwait yields null when the request fails, and a null result falls into the
            // non-member branch below.
            val vipEntity = getRequest("/user/info/get/vip/info/" + user?.uid, HashMap<String, Any>())
                .toParser(object : ResultBodyDataParser<VipInfoEntity>() {})
                .tryAwait()
            // A memberState of 1 is the only value treated as an active membership. Any other
            // value shows the offer to join.
            if(vipEntity!=null&&vipEntity.memberState == 1){
                //是会员
                requireView().findViewById<TextView>(R.id.memberSubtitle).text = "${vipEntity.memberName}: ${String.format(forString(R.string.expire_at),vipEntity.memberExpiryTime?.let { TimeKit.toPatternString(it, "yyyy-MM-dd") })}"
                requireView().findViewById<TextView>(R.id.memberActionBt).setText(R.string.renew_update)
                UIKit.visible(requireView().findViewById(R.id.vipFlag))
            }else{
                requireView().findViewById<TextView>(R.id.memberSubtitle).setText(R.string.subtitle_member)
                requireView().findViewById<TextView>(R.id.memberActionBt).setText(R.string.open_immediately)
                UIKit.gone(requireView().findViewById(R.id.vipFlag))
            }
            isLoaded = true
        }
    }

    /**
     * The host activity must be HomeActivity, otherwise the cast below throws ClassCastException.
     * The message badge refresh runs on every visibility, whether or not membership has loaded.
     */
    override fun onSupportVisible() {
        super.onSupportVisible()
        // Skips the refresh until the initial request in doExtra has completed. After that,
        // membership is refreshed on every return to this screen.
        if(isLoaded){
            doExtra()
        }
        (supportActivity as HomeActivity).refreshMsgNotify()
    }

    /**
     * Matching works only while the list's names and these lookups resolve to the same text, since
     * both come from forString. A name with no matching branch does nothing.
     */
    private fun onFunItemClick(nameStr: String){
        if (nameStr == forString(R.string.my_device)) {
            //我的设备：
            toAty(MyDeviceActivity::class.java)
        } else if (nameStr == forString(R.string.my_family)) {
            //我的全家：
            toAty(FamilyManageActivity::class.java)
        } else if (nameStr == forString(R.string.family_report)) {
            //全家报告
            ShowWebActivity.showFamilyHealth(supportActivity)
        } else if (nameStr == forString(R.string.health_steward)) {
            //健康管家：
            showBindDoctorDialog()
        } else if (nameStr == forString(R.string.my_foot_print)) {
            //我的足迹：
            toAty(MyFootPrintActivity::class.java)
        } else if (nameStr == forString(R.string.people_follow_me)) {
            //关注我的人：
            toAty(PeopleFollowMeActivity::class.java)
        } else if (nameStr == forString(R.string.my_favorite)) {
            //我的收藏
            toAty(MyFavoriteActivity::class.java)
        }
        //常用功能
        else if (nameStr == forString(R.string.one_key_check)) {
            //一键检测
            showErrorToast( R.string.coming_soom)
        } else if (nameStr == forString(R.string.health_doc)) {
            //健康档案：
            toAty(HealthDocSummaryActivity::class.java)
        } else if (nameStr == forString(R.string.target_set)) {
            //目标设置：
            toAty(GoalSettingActivity::class.java)
        }
        else if(nameStr == forString(R.string.remind_take_medicine)){
            // Like family report and help center, this entry opens a web page instead of a native
            // activity.
            ShowWebActivity.showUseMedAlert(supportActivity)
        }
        //通用设置：
        else if (nameStr == forString(R.string.feedback)) {
            //意见反馈：
            toAty(FeedbackActivity::class.java)
        } else if (nameStr == forString(R.string.help_center)) {
            //帮助中心：
            ShowWebActivity.showHelpCenter(supportActivity)
        } else if (nameStr == forString(R.string.system_set)) {
            //系统设置：
            toAty(SystemSetActivity::class.java)
        }
    }

    /**
     * A failed request or a non-member shows the membership prompt and stops. A member with a
     * bound doctor whose name is non-empty opens the health steward page. Any other member,
     * including one flagged as bound but with an empty doctor name, gets the binding choice
     * dialog.
     */
    private fun showBindDoctorDialog(){
        rxLifeScope.launch {
            //加载会员信息,是否会员？   到期时间？
            val user = UserConfigMMKV.getUser()
            // Becomes true only when the health steward page was opened, and that alone decides
            // whether the binding dialog appears at the end.
            var bindTag = false
            val vipEntity = getRequest("/user/info/get/vip/info/" + user?.uid, HashMap<String, Any>())
                .toParser(object : ResultBodyDataParser<VipInfoEntity>() {})
                .tryAwait()
            if(vipEntity!=null&&vipEntity.memberState == 1){
                //是会员，绑定状态？
                if(vipEntity.hasBindDoctor){
                    val doctorName = vipEntity.doctorName
                    if(!doctorName.isNullOrEmpty()){
                        bindTag = true
                        ShowWebActivity.showHealthChamberlain(supportActivity)
                    }

                }
            }else{
                //不是会员
                VipOpenTipDialogFragment().apply {
                        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogFragmentTheme)
                        // Runs when the user confirms in the dialog. It opens the VIP center from
                        // the fragment's activity, not from the dialog.
                        onConfirm = {
                            //开通会员
                            ShowRechargeActivity.showVipCenter(this@MineFragment.supportActivity)
                        }
                        show(this@MineFragment.parentFragmentManager, null)
                    }
                // Returning here keeps a non-member from also receiving the binding dialog below.
                return@launch
            }
            if(!bindTag){
                ChooseBindingMgrTypeDialog().apply {
                    setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogFragmentTheme)
                    // The scan choice opens the QR scanner activity. The default choice calls
                    // bindDefaultDoctor with no further checks.
                    scanBlock = {
                        this@MineFragment.startActivity(Intent(this@MineFragment.supportActivity,ScanDoctorQRCodeActivity::class.java))
                    }
                    defMgrBlock = {
                        bindDefaultDoctor()
                    }
                }.show(parentFragmentManager, null)
            }
        }
    }

    fun bindDefaultDoctor() {
        // execute wraps the block with onStart and onFinally, so the progress dialog opens before
        // the call and is dismissed in onFinally.
        execute(
            rxLifeScope,
            {
                val param = HashMap<String, Any>()
                // Without a logged-in uid, the block returns before any request is made.
                param["uid"] = UserConfigMMKV.getUser()?.uid ?: return@execute
                // This cache mode requests from the network first and reads cached data when the
                // network request fails.
                val result = getRequest("/doctor/bind", param, false, false, CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE)
                    .toParser(object : ResultBodyDataParser<Boolean>() {})
                    .await()
                // Unlike tryAwait, await lets request failures propagate to execute instead of
                // turning them into null. A false body shows the failure toast.
                if (result) {
                    showIconToast(R.string.bind_doctor_success, R.drawable.ic_done)
                } else {
                    showErrorToast(R.string.bind_doctor_failed)
                }
            },
            null,
            onStart = {
                showProgressDialog(R.string.operating)
            },
            onFinally = {
                dismissProgressDialog()
            }
        )
    }

    private fun cancelBindingDoctor() {
        execute(
            rxLifeScope,
            {
                val param = HashMap<String, Any>()
                // Here the uid goes into the request path, and the parameter map is sent empty.
                val uid = UserConfigMMKV.getUser()?.uid ?: return@execute
                val result = postRequest("/doctor/cancel/bind/" + uid, param, false, false, CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE)
                    .toParser(object : ResultBodyDataParser<Boolean>() {})
                    .await()
                // A false result gives no feedback, since only success is announced.
                if (result) {
                    showSuccessToast(R.string.unbind_success)
                }
            },
            null,
            onStart = {
                showProgressDialog(R.string.operating)
            },
            onFinally = {
                dismissProgressDialog()
            }
        )
    }

    /**
     * Launches the class with no extras or flags. The grid entries that open native screens go
     * through here.
     */
    private fun toAty(clazz: Class<*>){
        startActivity(Intent(supportActivity,clazz))
    }

    /**
     * Each grid gets its own adapter and padding decoration before its data is set.
     */
    private fun initFunList(){
        funAdapter1 = FunctionItemAdapter(supportActivity)
        funAdapter2 = FunctionItemAdapter(supportActivity)
        funAdapter3 = FunctionItemAdapter(supportActivity)
        requireView().findViewById<RecyclerView>(R.id.mineFun1RecyclerView).adapter = funAdapter1
        requireView().findViewById<RecyclerView>(R.id.mineFun2RecyclerView).adapter = funAdapter2
        requireView().findViewById<RecyclerView>(R.id.mineFun3RecyclerView).adapter = funAdapter3
        addPaddingItemDecoration(requireView().findViewById(R.id.mineFun1RecyclerView))
        addPaddingItemDecoration(requireView().findViewById(R.id.mineFun2RecyclerView))
        addPaddingItemDecoration(requireView().findViewById(R.id.mineFun3RecyclerView))
        // Only the first list is filtered, into a new list. The other two lists are passed as
        // built, and every item in them is shown regardless of isVisible.
        funAdapter1.setData(fun1List.filter { it.isVisible }.toMutableList())
        funAdapter2.setData(fun2List)
        funAdapter3.setData(fun3List)
    }
}
