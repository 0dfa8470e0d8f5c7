/*
 * A three-page onboarding pager with a dot indicator, ending in a start button that marks the
 * guide as shown. Page entities 0 to 2 index into images2 for each page background, and the button
 * is visible only on the last page. Tapping it opens UserAgreementActivity if the protocol has not
 * been agreed. Otherwise it starts the inherited phone-number auth flow.
 */
package com.mellabex.health.module.launch

import android.content.Intent
import androidx.core.view.isInvisible
import androidx.viewpager2.widget.ViewPager2
import com.zenlenix.jkit.UIKit
import com.zenlenix.jkit.adapter.BaseRecyclerAdapter
import com.zenlenix.jkit.adapter.ListAdapter
import com.mellabex.health.R
import com.mellabex.health.mmkv.AppConfigMMKV
import com.mellabex.health.tools.forColor
import com.mellabex.health.tools.transparentStatusBar
import com.zhpan.indicator.option.IndicatorOptions
import kotlinx.android.synthetic.main.activity_guidance.*
import kotlinx.android.synthetic.main.item_pager_guidance_content.*

class GuidanceActivity : OneKeyLoginAbsActivity() {

    // These are page backgrounds indexed by entity, so the array's size must match the list built
    // in initialize.
    private val images2 = intArrayOf(
        R.mipmap.img_old_guide_bg1,
        R.mipmap.img_old_guide_bg2,
        R.mipmap.img_old_guide_bg3
    )

    private lateinit var pagerAdapter: ListAdapter<Int>

    override fun setViewLayout(): Int = R.layout.activity_guidance

    override fun initialize() {

        transparentStatusBar(this,false)

        // Each entity is an index into images2, so 0, 1 and 2 show the three backgrounds in order.
        val list = arrayListOf<Int>(0,1,2)

        pagerAdapter = object : ListAdapter<Int>(this, list) {
            override fun setViewLayout(type: Int): Int = R.layout.item_pager_guidance_content
            override fun fillContent(holder: BaseRecyclerAdapter.Holder, position: Int, entity: Int) {
                holder.guidancePageLayout.setBackgroundResource(images2[entity])
            }
        }

        guidancePager.adapter = pagerAdapter
        // With three pages, a limit of 2 keeps every page attached: from page 0, pages 1 and 2
        // both stay loaded.
        guidancePager.offscreenPageLimit = 2  // 缓存页面数

        val context = this
        val option = IndicatorOptions().apply {
            setSliderColor(forColor(R.color.windowBg_1), forColor(R.color.windowBg_1))
            setSliderWidth(UIKit.dp2px(context, 6).toFloat(), UIKit.dp2px(context, 12).toFloat())
            sliderHeight = UIKit.dp2px(context, 6).toFloat()
            indicatorStyle = 4
            slideMode = 4
        }
        indicator.setIndicatorOptions(option)
        indicator.setupWithViewPager(guidancePager)
    }

    override fun bindEvent() {

        guidancePager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                // Index 2 is the last page. If pages are added or removed, this number and the
                // list above must change together.
                startUsing.isInvisible = !(position == 2)   // 第三页显示
            }
        })
        startUsing.setOnClickListener {
            // This is set before branching, so the guide counts as shown whichever path follows.
            AppConfigMMKV.hasShowGuidance = true  // 是否已经显示过引导页

            if (!AppConfigMMKV.hasAgreedProtocol) {
                startActivity(Intent(this, UserAgreementActivity::class.java))
                finish()
            } else {
                // Here the user has already agreed, so auth is initialised first and then its page
                // is opened.
                initPhoneNumAuth()
                startAuthPage()
            }
        }
    }
}
