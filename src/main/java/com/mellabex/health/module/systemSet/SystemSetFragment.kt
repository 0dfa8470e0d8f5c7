/*
 * Builds a settings screen from three lists of function rows, each shown in its own RecyclerView
 * through a separate FunctionItemAdapter. initialize creates the adapters and hands them the
 * lists. bindEvent then routes every row click by the row's display name. doExtra fills in the
 * cache size after a short delay and colors the version row. The mutable lists are shared by the
 * adapters and the coroutines that update them, so the first row of the third list must stay the
 * cache row.
 */
package com.mellabex.health.module.systemSet

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebStorage
import android.widget.TextView
import androidx.core.view.get
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.rxLifeScope
import androidx.recyclerview.widget.RecyclerView
import com.zenlenix.jkit.ResKit
import com.mellabex.health.App
import com.mellabex.health.R
import com.mellabex.health.common.CommonApp
import com.mellabex.health.common.CommonFragment
import com.mellabex.health.common.FunctionItemAdapter
import com.mellabex.health.common.UpgradeDialogFragment
import com.mellabex.health.entity.FunctionItem
import com.mellabex.health.image.GlideApp
import com.mellabex.health.mmkv.UserConfigMMKV
import com.mellabex.health.module.accountSecurity.AccountSecurityActivity
import com.mellabex.health.module.home.mine.FeedbackActivity
import com.mellabex.health.module.launch.SplashScreenActivity
import com.mellabex.health.network.execute
import com.mellabex.health.tools.addPaddingItemDecoration
import com.mellabex.health.tools.clearFileCache
import com.mellabex.health.tools.forColor
import com.mellabex.health.tools.forString
import com.mellabex.health.tools.getTotalCacheSize
import com.mellabex.health.tools.newAlertDialog
import com.mellabex.health.tools.showCenterToast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import rxhttp.RxHttpPlugins

class SystemSetFragment : CommonFragment() {

    /**
     * The row's extra text is the signed-in user's phone, or an empty string when there is no
     * user.
     */
    private val systemSetList1 = mutableListOf(
        FunctionItem(0, forString(R.string.account_and_security), UserConfigMMKV.user?.phone ?: "", true),
    )
    private val systemSetList2 = mutableListOf(
        FunctionItem(0, forString(R.string.feedback), null, true),
    )
    /**
     * Order matters here: index 0 is the cache row read and written by doExtra and clearCache, and
     * the last row is the version row.
     */
    private val systemSetList3 = mutableListOf(
        FunctionItem(0, forString(R.string.clear_cache), null, true),
        FunctionItem(0, forString(R.string.about_app), null, true),
        FunctionItem(
            0,
            forString(R.string.version_update),
            if (SplashScreenActivity.latestVersionInfo == null) forString(R.string.tip_is_latest_version) else forString(R.string.find_new_version)
        ),
    )

    /**
     * These are assigned only in initialize, so bindEvent and doExtra throw if they run before it.
     */
    private lateinit var functionItemAdapter1: FunctionItemAdapter
    private lateinit var functionItemAdapter2: FunctionItemAdapter
    private lateinit var functionItemAdapter3: FunctionItemAdapter

    override fun initialize() {
        setAppBarTitle(R.string.system_set)
        functionItemAdapter1 = FunctionItemAdapter(supportActivity).apply {
            requireView().findViewById<RecyclerView>(R.id.systemSetRecyclerView1).adapter = this
            setData(systemSetList1)
        }
        functionItemAdapter2 = FunctionItemAdapter(supportActivity).apply {
            requireView().findViewById<RecyclerView>(R.id.systemSetRecyclerView2).adapter = this
            setData(systemSetList2)
        }
        functionItemAdapter3 = FunctionItemAdapter(supportActivity).apply {
            requireView().findViewById<RecyclerView>(R.id.systemSetRecyclerView3).let {
                it.adapter = this
                it.addPaddingItemDecoration()
            }
            setData(systemSetList3)
        }
        // In preview mode the last row, version update, is removed from the backing list after it
        // was passed to setData.
        if (SplashScreenActivity.isPreviewingVersion) {
            systemSetList3.removeLast()
        }
    }

    override fun bindEvent() {
        requireView().findViewById<View>(R.id.appBarLeftButton).setOnClickListener {
            supportActivity.onBackPressedSupport()
        }
        // All three adapters share one handler that looks up the clicked item's name and passes it
        // to onItemClick.
        listOf(functionItemAdapter1, functionItemAdapter2, functionItemAdapter3).forEach { functionItemAdapter ->
            functionItemAdapter.setOnItemClickBlock { _, position, _ ->
                onItemClick(functionItemAdapter.getItem(position).nameStr)
            }
        }
        // The lambda given to newAlertDialog casts the shared application to App and calls
        // onSignOut.
        requireView().findViewById<View>(R.id.singOut).setOnClickListener {
            newAlertDialog(R.string.sign_out_confirm, {
                (CommonApp.obtain() as App).onSignOut()
            })
        }
    }

    override fun setViewLayout() = R.layout.fragment_system_set

    /**
     * The 300 ms delay comes before the cache size is measured and before the row views are read
     * by child index.
     */
    override fun doExtra() {
        rxLifeScope.launch {
            delay(300)
            systemSetList3[0].extraInfo = supportActivity.getTotalCacheSize()
            // With the three default rows, index itemCount - 1 is 2, the version row's view.
            functionItemAdapter3.notifyItemChanged(0)
            // Highlight the version info of the last item when a newer version exists
            (requireView().findViewById<ViewGroup>(R.id.systemSetRecyclerView3)[functionItemAdapter3.itemCount - 1]
                .findViewById<TextView>(R.id.funExtra)
                ?.setTextColor(
                    if (SplashScreenActivity.latestVersionInfo == null) {
                        // No known newer version: the extra text uses the current theme's text_4
                        // attribute color.
                        ResKit.forAttrColor(supportActivity, R.attr.text_4)
                    } else {
                        // A newer version is known, so the extra text takes the theme color.
                        forColor(R.color.theme)
                    }
                )
            )
        }
    }

    /**
     * Matches on the localized display text, so a row's name must equal one of these strings
     * exactly; any other name does nothing.
     */
    private fun onItemClick(itemName: String) {
        when (itemName) {
            forString(R.string.account_and_security) -> toAty(AccountSecurityActivity::class.java)
            forString(R.string.feedback) -> toAty(FeedbackActivity::class.java)
            forString(R.string.clear_cache) -> {
                // The dialog text is the confirm message followed by the last computed cache size
                // in parentheses and a question mark.
                val content = "${forString(R.string.clear_cache_confirm)}(${systemSetList3[0].extraInfo})?"
                newAlertDialog(content, {
                    clearCache()
                })
            }
            forString(R.string.about_app) -> start(AboutAppFragment())
            forString(R.string.version_update) -> {
                // The upgrade dialog opens only when version info exists and hasNewVersion is
                // true; otherwise a toast is shown.
                if (SplashScreenActivity.latestVersionInfo == null || !SplashScreenActivity.hasNewVersion) {
                    showCenterToast(R.string.tip_is_latest_version)
                } else {
                    // Reflective newInstance needs a public no-argument constructor on
                    // UpgradeDialogFragment.
                    UpgradeDialogFragment::class.java.newInstance().apply {
                        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogFragmentTheme)
                    }.show(parentFragmentManager, null)
                }
            }
        }
    }

    private fun clearCache() {
        // The third and fourth lambdas show and dismiss the progress dialog around the block.
        rxLifeScope.execute({
            // The web storage, Glide disk cache, RxHttp cache and file cache are cleared off the
            // main thread, and the size is measured again there.
            withContext(Dispatchers.IO) {
                WebStorage.getInstance().deleteAllData()
                GlideApp.get(CommonApp.obtain()).clearDiskCache()
                RxHttpPlugins.getCache().removeAll()
                clearFileCache(CommonApp.obtain())
                systemSetList3[0].extraInfo = supportActivity.getTotalCacheSize()
            }
            // Keeps the progress dialog up for at least one second before the row refreshes.
            delay(1000)
            functionItemAdapter3.notifyItemChanged(0)
            showCenterToast(R.string.cache_is_cleared)
        }, null, { showProgressDialog(R.string.operating) }, { dismissProgressDialog() })
    }

    /**
     * The Intent is built from the host activity as its context.
     */
    private fun toAty(cls: Class<*>) {
        startActivity(Intent(supportActivity, cls))
    }

}
