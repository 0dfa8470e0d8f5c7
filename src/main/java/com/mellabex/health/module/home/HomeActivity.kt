package com.mellabex.health.module.home

import android.Manifest
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.rxLifeScope
import com.google.android.material.tabs.TabLayout.OnTabSelectedListener
import com.google.android.material.tabs.TabLayout.Tab
import com.zenlenix.jkit.LogKit
import com.mellabex.health.R
import com.mellabex.health.common.CommonActivity
import com.mellabex.health.common.CommonFragment
import com.mellabex.health.mmkv.AppConfigMMKV
import com.mellabex.health.mmkv.UserConfigMMKV
import com.mellabex.health.module.bind.BindWatchActivity
import com.mellabex.health.module.home.health.HealthFragment
import com.mellabex.health.module.home.main.HomeFragment
import com.mellabex.health.module.home.mine.MineFragment
import com.mellabex.health.module.home.msg.MsgFragment
import com.mellabex.health.module.launch.SplashScreenActivity
import com.mellabex.health.module.scan.ScanQRCodeActivity
import com.mellabex.health.network.getRequest
import com.mellabex.health.network.postRequest
import com.mellabex.health.push.PushManager
import com.mellabex.health.tools.forColor
import com.mellabex.health.tools.getCurrentLocation
import com.mellabex.health.tools.transparentStatusBar
import kotlinx.android.synthetic.main.activity_home.*
import permissions.dispatcher.PermissionUtils
import rxhttp.toParser
import rxhttp.wrapper.cahce.CacheMode

class HomeActivity : CommonActivity(), OnTabSelectedListener {

    /**
     * fragments数组
     */
    private val fragments = arrayOfNulls<CommonFragment>(4)


    private val tabIconPairList = listOf(
        R.drawable.ic_unselect_home to R.drawable.ic_select_home,
        R.drawable.ic_unselect_health to R.drawable.ic_select_health,
        R.drawable.ic_unselect_msg to R.drawable.ic_select_msg,
        R.drawable.ic_unselect_mine to R.drawable.ic_select_mine
    )


    override fun setViewLayout() = R.layout.activity_home

    override fun initialize() {
        // 设置状态栏透明
        transparentStatusBar(this, false)
        // 优先复用已存在的Fragment，不存在时再新建
        val homeFragment: HomeFragment? = findFragment(HomeFragment::class.java)
        // After the activity is recreated, existing fragments are reused instead of being added a
        // second time.
        fragments[0] = homeFragment ?: HomeFragment()

        val healthFragment: HealthFragment? = findFragment(HealthFragment::class.java)
        fragments[1] = healthFragment ?: HealthFragment()

        val msgFragment: MsgFragment? = findFragment(MsgFragment::class.java)
        fragments[2] = msgFragment ?: MsgFragment()

        val mineFragment: MineFragment? = findFragment(MineFragment::class.java)
        fragments[3] = mineFragment ?: MineFragment()
        // 首次创建时才加载根Fragment
        if (null == homeFragment) {
            // This runs only when no HomeFragment exists yet, because loading again on recreation
            // would stack duplicate fragments. 0 is HomeFragment's slot, matching the first tab.
            loadMultipleRootFragment(
                R.id.homeFragmentContainer, 0,
                *fragments
            )
        }
        // update icon
        val index = homeTabLayout.selectedTabPosition
        // A selection made before the listener is attached fires no callback, so the selected icon
        // for the current tab is set here directly.
        val selectedTab = homeTabLayout.getTabAt(index)
        selectedTab?.setIcon(tabIconPairList[index].second)

        // 以当前用户uid作为familyId
        val user = UserConfigMMKV.user
        user?.uid?.let {
            UserConfigMMKV.setCurrentFamilyId(it)
        }
    }

    override fun bindEvent() {
        homeTabLayout.addOnTabSelectedListener(this)
    }

    override fun doExtra() {
        PushManager.initializePush()
        rxLifeScope.launch {
            // 更新个人信息
            loadUserInfo()
            // 获取用户位置信息
            if (!PermissionUtils.hasSelfPermissions(this@HomeActivity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                // Without location permission nothing is stored or uploaded, and no permission
                // request is made here.
                return@launch
            }
            val locationInfo = getCurrentLocation(this@HomeActivity)
            if (locationInfo.errorCode != 0) {
                // A non-zero errorCode means no usable fix, so neither the stored location nor the
                // server copy changes.
                return@launch
            }
            AppConfigMMKV.updateLocation(locationInfo.latitude, locationInfo.longitude)
            // 上传定位到服务器
            val params = HashMap<String, Any?>()
            // The same uid fills both fields. If there is no user, both are sent as null.
            params["familyUserId"] = UserConfigMMKV.user?.uid
            params["mainUserId"] = UserConfigMMKV.user?.uid
            // The local copy keeps Double precision, but Float keeps about 7 significant digits.
            // Near 39.9 degrees its step is about 4e-6 degrees.
            params["lat"] = locationInfo.latitude.toFloat()
            params["lon"] = locationInfo.longitude.toFloat()
            params["uuid"] = ""
            postRequest(
                "/geography/fence/upload/location", params, false, false,
                CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE
            ).toParser(PostLocationResultParser()).await()
        }
    }


    override fun onTabReselected(tab: Tab?) {
    }

    override fun onTabUnselected(tab: Tab?) {
        tab ?: return
        val index = tab.position
        tab.setIcon(tabIconPairList[index].first)
    }

    override fun onTabSelected(tab: Tab?) {
        tab ?: return
        val index = tab.position
        tab.setIcon(tabIconPairList[index].second)
        fragments.getOrNull(index)?.let {
            showHideFragment(it)
        }
    }

    /**
     * 开始扫描二维码的launcher
     */
    private val scanActivityLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // This launcher is registered as a field because registerForActivityResult must be called
        // before the activity is started.
        if (it.resultCode != RESULT_OK) {
            return@registerForActivityResult
        }
        it.data?.getStringExtra("arg1").let { imei ->
            if (imei.isNullOrEmpty()) {
                return@registerForActivityResult
            }
            val intent = Intent(this, BindWatchActivity::class.java).apply {
                putExtra("arg1", UserConfigMMKV.selectedFamilyId)
                putExtra("arg2", imei)
            }
            startActivity(intent)
        }
    }

    /**
     * 扫一扫
     */
    fun launchScanActivity() {
        scanActivityLauncher.launch(Intent(this, ScanQRCodeActivity::class.java))
    }


    /**
     * 刷新消息通知
     */
    fun refreshMsgNotify() {
        rxLifeScope.launch {
            val user = UserConfigMMKV.user
            val itemList = getRequest(
                "/sys/message/msgList", hashMapOf(
                    "uid" to user?.uid
                ), false, false,
                CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE
            ).toParser(MessageListParser()).await()
            // Worked example: unread counts of 3 and 2 give a total of 5.
            var totalUnreadCount = 0
            for (item in itemList) {
                // Groups with no latest content add nothing to the unread total.
                if (item.latestContent.isNullOrEmpty()) {
                    continue
                }
                if (SplashScreenActivity.isPreviewingVersion && item.msgGroup in 4..5) {
                    continue
                }
                LogKit.d(javaClass.simpleName, "unreadCount = ${item.unreadCount}")
                totalUnreadCount += item.unreadCount
            }
            val backgroundColor = if (totalUnreadCount > 0) R.color.label_error else R.color.transparent
            // Tab 2 is the message tab. A zero total hides the badge and makes it transparent.
            homeTabLayout.getTabAt(2)?.getOrCreateBadge()?.isVisible = totalUnreadCount > 0
            homeTabLayout.getTabAt(2)?.getOrCreateBadge()?.number = totalUnreadCount
            homeTabLayout.getTabAt(2)?.getOrCreateBadge()?.backgroundColor = forColor(backgroundColor)
        }
    }

    /**
     * 加载用户信息
     */
    private suspend fun loadUserInfo() {
        val params = HashMap<String, Any?>()
        params["familyUserId"] = UserConfigMMKV.user?.uid
        params["mainUserId"] = UserConfigMMKV.user?.uid
        val userInfo = getRequest(
            "/family/getFmBasic", params, false, false,
            CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE
        ).toParser(FamilyBasicParser()).await()
        // The cached user is changed in place, saved, and only then posted. postValue can be
        // called off the main thread.
        UserConfigMMKV.user?.updateInfo(userInfo)
        UserConfigMMKV.setUser(UserConfigMMKV.user)
        UserConfigMMKV.liveUser.postValue(UserConfigMMKV.user)
    }

}
