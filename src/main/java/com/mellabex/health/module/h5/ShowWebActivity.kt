/*
 * Shows either a web page or a block of rich text on one screen, with a title bar style chosen by
 * an integer passed in the launch intent. The companion launchers write the intent extras
 * ("operateAction" and "arg1" to "arg6"). The activity reads them lazily, picks a layout in
 * setViewLayout, and hands the content to ShowWebFragment in initialize. bindEvent wires the title
 * bar buttons: share fetches a session id and fills a share panel, and the speaker fetches report
 * text and reads it aloud. onWebViewScroll and the isAppBarTransparent flag swap the transparent
 * bar to an opaque one around scrollY 200.
 */
package com.mellabex.health.module.h5

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.lifecycle.rxLifeScope

import com.zenlenix.jkit.ResKit
import com.zenlenix.jkit.TimeKit
import com.mellabex.health.R
import com.mellabex.health.common.CommonActivity
import com.mellabex.health.common.SharePanelDialogFragment
import com.mellabex.health.mmkv.UserConfigMMKV
import com.mellabex.health.module.data.checkMemberEquity
import com.mellabex.health.network.HttpKit
import com.mellabex.health.network.ResultBodyDataParser
import com.mellabex.health.network.getRequest
import com.mellabex.health.tools.BaiduSpeaker
import com.mellabex.health.tools.changeTimeToStamp
import com.mellabex.health.tools.forColor
import com.mellabex.health.tools.forString
import com.mellabex.health.tools.transparentStatusBar

import rxhttp.toParser
import rxhttp.wrapper.cahce.CacheMode

/**
 * H5页面展示，根据传入参数加载URL或富文本
 */
class ShowWebActivity : CommonActivity() {

    /**
     * These constants are the only contract between launchers and the activity. OPERATE_* values
     * travel in "operateAction", and TITLE_BAR_* values travel in "arg3".
     */
    companion object {

        /**
         * This activity never branches on these values itself; it only forwards them to
         * ShowWebFragment.getFragment, which decides how to load "arg1".
         */
        const val OPERATE_LOAD_URL: Int = 0
        const val OPERATE_LOAD_RICH_CONTENT: Int = 1
        const val OPERATE_POST_URL: Int = 2

        /**
         * TITLE_BAR_SHARE reuses the normal layout and differs only by showing the share button.
         * TITLE_BAR_VOICE_SHARE has its own layout and shows both the share and speaker buttons.
         */
        const val TITLE_BAR_NORMAL: Int = 0
        const val TITLE_BAR_EXPAND: Int = 1
        const val TITLE_BAR_TRANSPARENT: Int = 2
        const val TITLE_BAR_SHARE: Int = 3
        const val TITLE_BAR_VOICE_SHARE: Int = 4

        /**
         * An empty url returns without starting anything. A null title becomes an empty title in
         * initialize. "arg4" and "arg5" are never set, so the fragment gets null extra content and
         * shouldOverrideUrl false.
         */
        fun loadUrl(context: Context, url: String, title: String? = "", titleBarStyle: Int = TITLE_BAR_NORMAL, enableRefresh: Boolean = false) {
            if (url.isEmpty()) return
            val intent = Intent(context, ShowWebActivity::class.java)
            intent.putExtra("operateAction", OPERATE_LOAD_URL)
            intent.putExtra("arg1", url)
            intent.putExtra("arg2", title)
            intent.putExtra("arg3", titleBarStyle)
            intent.putExtra("arg6", enableRefresh)
            context.startActivity(intent)
        }

        /**
         * Rich text travels in "arg1" exactly like a URL; only "operateAction" tells the fragment
         * which it is. No "arg3" is written, so the style defaults to TITLE_BAR_NORMAL.
         */
        fun loadRichText(context: Context, richTextContent: String, title: String? = "") {
            if (richTextContent.isEmpty()) return
            val intent = Intent(context, ShowWebActivity::class.java)
            intent.putExtra("operateAction", OPERATE_LOAD_RICH_CONTENT)
            intent.putExtra("arg1", richTextContent)
            intent.putExtra("arg2", title)
            context.startActivity(intent)
        }

        /**
         * Unlike the other fixed pages, this one sets "arg6" to true, so enableRefresh reaches the
         * fragment as true.
         */
        fun showDiscoverHome(context: Context) {
            val intent = Intent(context, ShowWebActivity::class.java)
            intent.putExtra("operateAction", OPERATE_LOAD_URL)
            intent.putExtra("arg1", "https://m.h5site.example/#/pages/health/wiki/index")
            intent.putExtra("arg2", forString(R.string.discover_tab))
            intent.putExtra("arg3", TITLE_BAR_NORMAL)
            intent.putExtra("arg6", true)
            context.startActivity(intent)
        }

        /**
         * Writing an empty "arg2" has the same effect as leaving it out, because initialize turns
         * a null title into an empty one.
         */
        fun showHealthMonthlyReport(context: Context, date: String, uId: String) {
            val intent = Intent(context, ShowWebActivity::class.java)
            intent.putExtra("operateAction", OPERATE_LOAD_URL)
            intent.putExtra("arg1", "https://m.h5site.example/#/pages/healthReport/index?date=$date&uid=$uId")
            intent.putExtra("arg2", "")
            intent.putExtra("arg3", TITLE_BAR_NORMAL)
            context.startActivity(intent)
        }

        fun showArticleByDuid(context: Context, duid: String) {
            val intent = Intent(context, ShowWebActivity::class.java)
            intent.putExtra("operateAction", OPERATE_LOAD_URL)
            intent.putExtra("arg1", "https://m.h5site.example/#/pages/health/wiki/detail?duid=${duid}")
            intent.putExtra("arg2", forString(R.string.article_detail))
            intent.putExtra("arg3", TITLE_BAR_NORMAL)
            context.startActivity(intent)
        }

        /**
         * selectedFamilyId is read when this launcher runs, so the page reflects the family member
         * selected at that moment, not a later change.
         */
        fun showEvaluationDetail(context: Context, pid: Long) {
            val intent = Intent(context, ShowWebActivity::class.java)
            intent.putExtra("operateAction", OPERATE_LOAD_URL)
            intent.putExtra("arg1", "https://m.h5site.example/#/pages/questionnaire/detail?pid=$pid&familyUserId=${UserConfigMMKV.selectedFamilyId}")
            intent.putExtra("arg2", "")
            intent.putExtra("arg3", TITLE_BAR_NORMAL)
            context.startActivity(intent)
        }

        fun showEvaluationResult(context: Context, pid: Long, title: String) {
            val intent = Intent(context, ShowWebActivity::class.java)
            intent.putExtra("operateAction", OPERATE_LOAD_URL)
            intent.putExtra("arg1", "https://m.h5site.example/#/pages/questionnaireResult/questionnaireResult?questionnairePid=$pid&title=$title")
            intent.putExtra("arg2", "")
            intent.putExtra("arg3", TITLE_BAR_NORMAL)
            context.startActivity(intent)
        }

        /**
         * A pageType of 1 gives the portrait title and any other value gives the daily report
         * title. The URL keeps the "pages/report", "familyUserId" and "date" parts that the share
         * and speaker handlers later parse out of loadContent.
         */
        fun showHealthPortrait(context: Context, pageType: Int, date: String = "", familyUserId: String) {
            val intent = Intent(context, ShowWebActivity::class.java)
            intent.putExtra("operateAction", OPERATE_LOAD_URL)
            intent.putExtra(
                "arg1",
                "https://m.h5site.example/#/pages/report/daily?pageType=$pageType&date=$date&familyUserId=$familyUserId"
            )
            intent.putExtra(
                "arg2",
                if (pageType == 1) forString(R.string.health_portrait) else forString(R.string.health_daily_report)
            )
            // This style makes both right-hand buttons visible, so this page can be shared and
            // read aloud.
            intent.putExtra("arg3", TITLE_BAR_VOICE_SHARE)
            context.startActivity(intent)
        }

        fun showHealthChamberlain(context: Context) {
            val intent = Intent(context, ShowWebActivity::class.java)
            intent.putExtra("operateAction", OPERATE_LOAD_URL)
            intent.putExtra("arg1", "https://m.h5site.example/#/pages/doctor/index?familyUserId=${UserConfigMMKV.user?.uid}")
            intent.putExtra("arg2", forString(R.string.doctor_detail_info))
            context.startActivity(intent)
        }

        fun showFamilyHealth(context: Context) {
            val intent = Intent(context, ShowWebActivity::class.java)
            intent.putExtra("operateAction", OPERATE_LOAD_URL)
            intent.putExtra("arg1", "https://m.h5site.example/#/pages/family/report?familyUserId=${UserConfigMMKV.user?.uid}")
            intent.putExtra("arg2", forString(R.string.family_report))
            context.startActivity(intent)
        }

        fun showOneKeyCheck(context: Context) {
            val intent = Intent(context, ShowWebActivity::class.java)
            intent.putExtra("operateAction", OPERATE_LOAD_URL)
            intent.putExtra("arg1", "https://m.h5site.example/#/pages/medicalReport/index")
            intent.putExtra("arg2", forString(R.string.one_key_check))
            context.startActivity(intent)
        }

        fun showUseMedAlert(context: Context) {
            val intent = Intent(context, ShowWebActivity::class.java)
            intent.putExtra("operateAction", OPERATE_LOAD_URL)
            intent.putExtra("arg1", "https://m.h5site.example/#/pages/medicationReminder/index")
            intent.putExtra("arg2", forString(R.string.remind_take_medicine))
            context.startActivity(intent)
        }

        fun showHelpCenter(context: Context) {
            val intent = Intent(context, ShowWebActivity::class.java)
            intent.putExtra("operateAction", OPERATE_LOAD_URL)
            intent.putExtra("arg1", "https://m.h5site.example/#/pages/system/help/index")
            intent.putExtra("arg2", forString(R.string.help_center))
            context.startActivity(intent)
        }

        /**
         * Delegates to loadUrl, so its empty check and the default normal title bar apply. The
         * language query value is taken from HttpKit at call time.
         */
        fun showUserProtocol(context: Context) {
            val htmlUrl =
                "https://m.h5site.example/#/pages/privacyAgreement/privacyAgreement?type=1&duid=14fb6a0743334a491230c8b00b034c87&lang=${HttpKit.currentLanguage}"
            loadUrl(context, htmlUrl, forString(R.string.service_protocol))
        }

        fun showPrivacyStatement(context: Context) {
            val htmlUrl =
                "https://m.h5site.example/#/pages/privacyAgreement/privacyAgreement?type=2&duid=14fb6a0743334a491230c8b00b034c87&lang=${HttpKit.currentLanguage}"
            loadUrl(context, htmlUrl, forString(R.string.privacy_policy))
        }

        /**
         * Opens nothing when there is no logged-in uid or token. A null imId is written into the
         * query through the string template as the text "null".
         */
        fun showOnlineService(context: Context) {
            val uid = UserConfigMMKV.user?.uid ?: return
            val imId = UserConfigMMKV.user?.imId
            val country = HttpKit.currentCountry
            val language = HttpKit.currentLanguage
            val token = UserConfigMMKV.user?.token ?: return
            val siteId = "YOUR_APP_ID"
            val publicKey = "YOUR_APP_SECRET"
            loadUrl(
                context,
                "https://dl.h5site.example/#/intelligent/index_new?uid=$uid&imId=$imId&country=$country&deviceFlag=e&lang=$language&appId=$siteId&appSecret=$publicKey&token=$token",
                forString(R.string.online_service)
            )
        }

        /**
         * Only the token is required. The sender uid is the selected family member, while imId
         * belongs to the logged-in user.
         */
        fun showHealthSteward(context: Context, doctorUid: String?, doctorImId: Long?) {
            val uid = UserConfigMMKV.selectedFamilyId
            val imId = UserConfigMMKV.user?.imId
            val token = UserConfigMMKV.user?.token ?: return
            loadUrl(context, "https://medical.h5site.example/#/pages/message/chat_new?sendUid=$uid&imId=$imId&doctorImId=$doctorImId&receiverUid=$doctorUid&token=$token", forString(R.string.health_steward))
        }

        fun showHowToFindImei(context: Context) {
            loadUrl(context, "https://m.h5site.example/#/pages/device/guide", forString(R.string.device_bind_guide))
        }

        fun showReportSample(context: Context) {
            loadUrl(context, "https://m.h5site.example/#/pages/sampleReport/index", forString(R.string.report_sample))
        }

    }

    /**
     * Each lazy value reads the intent on first access, which happens in setViewLayout and
     * initialize. A missing "operateAction" defaults to 0, which is OPERATE_LOAD_URL.
     */
    private val action: Int by lazy { intent.getIntExtra("operateAction", 0) }

    /**
     * This is always the "arg1" extra, even when initialize loads a URL from the intent data
     * instead. The share and speaker handlers parse this value, not the data URL.
     */
    internal val loadContent: String? by lazy { intent.getStringExtra("arg1") }

    private val pageTitle: String? by lazy { intent.getStringExtra("arg2") }

    private val titleBarStyle: Int by lazy { intent.getIntExtra("arg3", TITLE_BAR_NORMAL) }

    /**
     * No companion launcher writes "arg4" or "arg5", so these stay null and false unless another
     * caller adds them. Both are forwarded to the fragment untouched.
     */
    private val extraContent: String? by lazy { intent.getStringExtra("arg4") }

    private val shouldOverrideUrl: Boolean by lazy { intent.getBooleanExtra("arg5", false) }

    private val enableRefresh: Boolean by lazy { intent.getBooleanExtra("arg6", false) }

    /**
     * These references are null until initialize looks them up. If a layout lacks one of the ids,
     * the reference stays null and every null-checked call on it is skipped.
     */
    private var appBar: View? = null
    private var appBarLeftButton: ImageView? = null
    private var appBarRightButton: ImageView? = null
    private var appBarRightButton2: ImageView? = null
    private var appBarTitle: TextView? = null
    /**
     * Records which colour set the bar has now, so onWebViewScroll repaints only when crossing the
     * threshold rather than on every scroll event.
     */
    private var isAppBarTransparent: Boolean = false

    /**
     * Unknown style values fall back to the normal layout, and so does TITLE_BAR_SHARE.
     */
    override fun setViewLayout(): Int {
        return when (titleBarStyle) {
            TITLE_BAR_NORMAL -> R.layout.activity_show_web_view_normal_title_bar
            TITLE_BAR_EXPAND -> R.layout.activity_show_web_view_expand_title_bar
            TITLE_BAR_TRANSPARENT -> R.layout.activity_show_web_view_transparent_title_bar
            TITLE_BAR_SHARE -> R.layout.activity_show_web_view_normal_title_bar
            TITLE_BAR_VOICE_SHARE -> R.layout.activity_show_web_view_voice_share_title_bar
            else -> R.layout.activity_show_web_view_normal_title_bar
        }
    }

    override fun initialize() {
        setAppBarTitle(pageTitle ?: "")
        appBar = findViewById(R.id.appBar)
        appBarLeftButton = findViewById(R.id.appBarLeftButton)
        appBarRightButton = findViewById(R.id.appBarRightButton)
        appBarRightButton2 = findViewById(R.id.appBarRightButton2)
        appBarTitle = findViewById(R.id.appBarTitle)

        // 尝试从Uri获取loadContent
        val loadContentParam = intent.data?.getQueryParameter("url")
        // A non-empty "url" query parameter on the intent's data Uri wins over "arg1". For
        // example, data carrying url=X with arg1=Y loads X, while an empty or absent url parameter
        // loads Y.
        val content = if (loadContentParam.isNullOrEmpty()) loadContent else loadContentParam

        // The fragment receives action, content and both flags unchanged.
        loadRootFragment(
            R.id.fragmentContainer,
            ShowWebFragment.getFragment(action, content, enableRefresh, shouldOverrideUrl, extraContent)
        )

        // The transparent style starts see-through, with a white title and back icon. This matches
        // the below-200 branch of onWebViewScroll. The flag is set to true so that the first
        // scroll past 200 repaints the bar.
        if (titleBarStyle == TITLE_BAR_TRANSPARENT) {
            transparentStatusBar(this, false)
            isAppBarTransparent = true
            appBar?.setBackgroundColor(forColor(R.color.transparent))
            appBarTitle?.setTextColor(forColor(R.color.white))
            appBarLeftButton?.setColorFilter(forColor(R.color.white))
        }

        // INVISIBLE hides a button but keeps the space it takes in the layout. The icons below are
        // set whatever the visibility.
        appBarRightButton2?.visibility =
            if (titleBarStyle == TITLE_BAR_VOICE_SHARE) View.VISIBLE else View.INVISIBLE
        appBarRightButton2?.setImageResource(R.drawable.ic_speaker)
        appBarRightButton?.visibility =
            if (titleBarStyle == TITLE_BAR_SHARE || titleBarStyle == TITLE_BAR_VOICE_SHARE) View.VISIBLE else View.INVISIBLE
        appBarRightButton?.setImageResource(R.drawable.ic_share) // 右侧分享按钮
    }

    override fun bindEvent() {
        appBarLeftButton?.setOnClickListener {
            onBackPressedSupport()
        }

        // Only the two share styles react to this click; for any other style the click does
        // nothing.
        appBarRightButton?.setOnClickListener {
            when (titleBarStyle) {
                TITLE_BAR_SHARE, TITLE_BAR_VOICE_SHARE -> rxLifeScope.launch {
                    // Maps the report path to its share path, so ".../pages/report/daily?..."
                    // becomes ".../pages/share/report/daily?...". With no loadContent, the
                    // coroutine ends without a panel.
                    val url = loadContent?.replace("pages/report", "pages/share/report") ?: return@launch
                    val familyUserId = getUrlParams(url, "familyUserId")
                    // If familyUserId is missing, or the member is not in the cached family list,
                    // the click ends silently. The request below runs in rxLifeScope, so it is
                    // bound to this activity's lifecycle. It falls back to cached data if the
                    // network call fails, and await suspends until the session id is parsed.
                    val selectedFamilyMember =
                        UserConfigMMKV
                            .liveFamilyList
                            .value
                            ?.find { it.familyUserId == familyUserId } ?: return@launch
                    // 获取分享所需的sessionId
                    val sessionId = getRequest(
                        "/share/getUserSessionId",
                        hashMapOf("uid" to familyUserId),
                        false,
                        false,
                        CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE
                    ).toParser(object : ResultBodyDataParser<String>() {}).await()
                    // The block picks title and content by checking the URL for "daily", then
                    // "weekly", then "monthly", and the first match wins. If a required date
                    // parameter is missing, return@show leaves before shareUrl is set. If no word
                    // matches, only shareUrl is set.
                    SharePanelDialogFragment.show(supportFragmentManager) {
                        when {
                            url.contains("daily") -> {
                                // The date must parse as yyyy-MM-dd. It is turned into a timestamp
                                // and then reformatted with the localized date pattern resource.
                                val date = getUrlParams(url, "date") ?: return@show
                                val dateStr = TimeKit.toPatternString(
                                    changeTimeToStamp(date, "yyyy-MM-dd"),
                                    forString(R.string.yyyy_mm_dd)
                                )
                                shareTitle = String.format(
                                    forString(R.string.share_title_daily_report),
                                    selectedFamilyMember.fmNickName,
                                    dateStr
                                )
                                shareContent = forString(R.string.share_desc_daily_report)
                            }

                            url.contains("weekly") -> {
                                val startTime = getUrlParams(url, "startTime") ?: return@show
                                val startTimeStr = TimeKit.toPatternString(
                                    changeTimeToStamp(startTime, "yyyy-MM-dd"),
                                    forString(R.string.yyyy_mm_dd)
                                )
                                val endTime = getUrlParams(url, "endTime") ?: return@show
                                val endTimeStr = TimeKit.toPatternString(
                                    changeTimeToStamp(endTime, "yyyy-MM-dd"),
                                    forString(R.string.yyyy_mm_dd)
                                )
                                // Both ends are formatted the same way and joined with " - ". A
                                // start S and end E appear in the title as "S' - E'".
                                shareTitle = String.format(
                                    forString(R.string.share_title_weekly_report),
                                    selectedFamilyMember.fmNickName,
                                    "$startTimeStr - $endTimeStr"
                                )
                                shareContent = forString(R.string.share_desc_weekly_report)
                            }

                            // A monthly date is parsed with yyyy-MM only, so it carries no day.
                            url.contains("monthly") -> {
                                val date = getUrlParams(url, "date") ?: return@show
                                val dateStr = TimeKit.toPatternString(
                                    changeTimeToStamp(date, "yyyy-MM"),
                                    forString(R.string.yyyy_mm)
                                )
                                shareTitle = String.format(
                                    forString(R.string.share_title_monthly_report),
                                    selectedFamilyMember.fmNickName,
                                    dateStr
                                )
                                shareContent = forString(R.string.share_desc_monthly_report)
                            }
                        }
                        // The URL already has a query string, so the session id is appended with
                        // "&". For example, "...?date=D&familyUserId=F" becomes
                        // "...?date=D&familyUserId=F&sessionId=S".
                        shareUrl = "$url&sessionId=$sessionId"
                    }
                }

                else -> {}
            }
        }

        // Only TITLE_BAR_VOICE_SHARE reacts to the speaker button.
        appBarRightButton2?.setOnClickListener {
            when (titleBarStyle) {
                TITLE_BAR_VOICE_SHARE -> {
                    rxLifeScope.launch {
                        // If checkMemberEquity returns false, the click ends before any request is
                        // sent.
                        if (!this@ShowWebActivity.checkMemberEquity(27L)) return@launch
                        // Both familyUserId and date must be parsed from loadContent; a page URL
                        // lacking either one makes the click do nothing.
                        val uid = loadContent?.run { getUrlParams(this, "familyUserId") }
                            ?: return@launch
                        val date = loadContent?.let { getUrlParams(it, "date") } ?: return@launch
                        // 获取日报语音播报文本
                        val params = HashMap<String, String>()
                        params["uid"] = uid
                        params["date"] = date
                        val speechText = getRequest(
                            "/share/speech/dailyReport",
                            params,
                            false,
                            false,
                            CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE
                        ).toParser(object : ResultBodyDataParser<String>() {}).await()
                        // Empty speech text ends the click without speaking. The request uses the
                        // same network-then-cache fallback as the share handler.
                        if (speechText.isEmpty()) return@launch
                        // The speaker name is the "me" string when uid is the logged-in user.
                        // Otherwise it is the matching family member's nickName, or an empty
                        // string if there is none. Note that the share title uses fmNickName
                        // instead.
                        val speakerName = uid
                            .takeIf { it == UserConfigMMKV.user?.uid }
                            ?.run { forString(R.string.me) } ?: UserConfigMMKV
                            .liveFamilyList
                            .value
                            ?.find { it.familyUserId == uid }
                            ?.nickName ?: ""
                        // Speech starts with this activity as its context, using the fetched text
                        // and the chosen name.
                        BaiduSpeaker.startSpeak(this@ShowWebActivity, speechText, speakerName)
                    }
                }

                else -> {}
            }
        }

        // Tapping the title goes back, the same as the left button.
        appBarTitle?.setOnClickListener { onBackPressedSupport() }
    }

    /**
     * Parses by plain substring, with no URL decoding. It returns null when the key text appears
     * nowhere. Otherwise it returns the text after the first "key=" up to the next "&", or to the
     * end of the string. For "...?date=D&familyUserId=F", key "date" gives "D" and key
     * "familyUserId" gives "F".
     */
    internal fun getUrlParams(
        url: String,
        key: String
    ): String? {
        if (!url.contains(key)) return null
        val temp = url.substringAfter("$key=")
        return if (temp.contains("&")) {
            temp.substringBefore("&")
        } else {
            temp
        }
    }

    /**
     * Acts only for the transparent style. At scrollY 200 or more the bar takes opaque theme
     * colours; below 200 it goes back to transparent and white. Scrolling from 150 to 250 repaints
     * once. Scrolling on from 250 to 300 does nothing, because the flag is already false.
     */
    fun onWebViewScroll(scrollY: Int) {
        if (titleBarStyle != TITLE_BAR_TRANSPARENT) return
        if (scrollY >= 200) {
            if (isAppBarTransparent) {
                // The status bar flag flips together with the bar: true here for the opaque state,
                // false in the transparent branch below and in initialize.
                transparentStatusBar(this, true)
                appBar?.setBackgroundColor(ResKit.forAttrColor(this, R.attr.windowBg_1))
                appBarTitle?.setTextColor(ResKit.forAttrColor(this, R.attr.text_1))
                // clearColorFilter removes the white tint set in initialize, so the back icon
                // shows its own drawable colours on the opaque bar.
                appBarLeftButton?.clearColorFilter()
                isAppBarTransparent = false
            }

        } else {
            if (!isAppBarTransparent) {
                transparentStatusBar(this, false)
                appBar?.setBackgroundColor(forColor(R.color.transparent))
                appBarTitle?.setTextColor(forColor(R.color.white))
                appBarLeftButton?.setColorFilter(forColor(R.color.white))
                isAppBarTransparent = true
            }
        }
    }

}
