/*
 * Covers the in-app web screens: which URL each entry point loads, what the JavaScript bridge
 * starts, how sharing builds its link, and how the daily report is read aloud. Entry points are
 * called from an opened MainActivity. page then opens the intent they started, and loaded reads
 * the last URL given to the WebView. The bridge, share and voice tests check the intents, dialogs,
 * server sessions and text-to-speech calls that follow. Server replies arrive asynchronously, so
 * the kit's settle is used to wait for dialogs, toasts and spoken text.
 */
package com.mellabex.health.module.h5

import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebView
import com.mellabex.health.R
import com.mellabex.health.common.SharePanelDialogFragment
import com.mellabex.health.mmkv.UserConfigMMKV
import com.mellabex.health.module.data.DataTestKit
import com.mellabex.health.module.MainActivity
import com.mellabex.health.module.launch.open
import com.mellabex.health.module.launch.settle
import com.mellabex.health.module.launch.tap
import com.mellabex.health.module.launch.toast
import com.mellabex.health.network.ResultBodyDataParser
import com.mellabex.health.network.getRequest
import kotlinx.coroutines.runBlocking
import rxhttp.toParser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowTextToSpeech
import server.str
import java.time.LocalDate

/** J32: the in-app web pages, their bridge, sharing and the spoken daily report. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class WebPageTest {

    private val kit = DataTestKit()

    /** The screen the entry points are called from (they start pages from an activity). */
    private val host by lazy { kit.open(MainActivity::class.java) }

    @After
    fun tearDown() = kit.stop()

    /**
     * start must start exactly one activity, because the next started intent is the one opened as
     * the page.
     */
    private fun page(start: () -> Unit): ShowWebActivity {
        start()
        return open(kit.nextStarted())
    }

    /**
     * The shadow keeps the last URL passed to loadUrl, so this is the page as finally loaded.
     */
    private fun loaded(activity: ShowWebActivity): String? =
        shadowOf(activity.findViewById<WebView>(R.id.baseWebView)).lastLoadedUrl

    /** Each entry point opens the page it names, with the parameters it adds; a deep link's url wins. */
    @Test
    fun entryPointsLoadTheirPages() {
        val app = host
        // Each start lambda maps to text its URL must contain. Using contains leaves the host and
        // any other query parameters free; the online-service case must carry the signed-in user's
        // token.
        val cases = mapOf<() -> Unit, String>(
            { ShowWebActivity.showUserProtocol(app) } to "privacyAgreement?type=1",
            { ShowWebActivity.showPrivacyStatement(app) } to "privacyAgreement?type=2",
            { ShowWebActivity.showHelpCenter(app) } to "pages/system/help/index",
            { ShowWebActivity.showFamilyHealth(app) } to "pages/family/report?familyUserId=10001",
            { ShowWebActivity.showHealthPortrait(app, 1, "2026-12-01", "10002") } to "report/daily?pageType=1&date=2026-12-01&familyUserId=10002",
            { ShowWebActivity.showArticleByDuid(app, "a1") } to "wiki/detail?duid=a1",
            { ShowWebActivity.showOnlineService(app) } to "token=${UserConfigMMKV.user!!.token}",
            { ShowWebActivity.showHealthSteward(app, "d1", 5L) } to "sendUid=10002&imId=710001&doctorImId=5&receiverUid=d1",
            { ShowWebActivity.showReportSample(app) } to "pages/sampleReport/index",
            { ShowWebActivity.showHowToFindImei(app) } to "pages/device/guide",
            { ShowWebActivity.showUseMedAlert(app) } to "pages/medicationReminder/index",
            { ShowWebActivity.loadUrl(app, "https://example.org/x") } to "https://example.org/x",
        )
        for ((start, expected) in cases) {
            val url = loaded(page(start))
            assertTrue("$expected in $url", url!!.contains(expected))
        }
        // The url query parameter arrives percent-encoded, and the page must load exactly its
        // decoded form.
        val deep = open<ShowWebActivity>(Intent(kit.app, ShowWebActivity::class.java).setData(Uri.parse("app://web?url=https%3A%2F%2Fexample.org%2Fdeep")))
        assertEquals("https://example.org/deep", loaded(deep))
    }

    /** The "basic" bridge opens the native and web screens its calls name, and reloads the page. */
    @Test
    fun bridgeOpensScreensAndRefreshes() {
        // Counts refresh callbacks; the single refreshPage call must invoke the lambda exactly
        // once.
        var refreshed = 0
        val bridge = BaseJsInterface(host) { refreshed++ }
        // A vipCenter call with uId 10002 must open the VIP center for that member even though
        // duid is null.
        bridge.navigateToNative("vipCenter", "{\"uId\":\"10002\",\"duid\":null}")
        bridge.refreshPage()
        // Idling lets any main-thread work from the bridge calls run before the started intents
        // are read.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(kit.nextStarted().getStringExtra("arg1")!!.endsWith("vip/center?familyUserId=10002"))
        // titleBarStyle 2 must come through as TITLE_BAR_TRANSPARENT in arg3, alongside the URL in
        // arg1.
        bridge.navigateToH5("https://example.org/h", "H", "{\"titleBarStyle\":2}")
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val web = kit.nextStarted()
        assertEquals("https://example.org/h", web.getStringExtra("arg1"))
        assertEquals(ShowWebActivity.TITLE_BAR_TRANSPARENT, web.getIntExtra("arg3", -1))
        assertEquals(1, refreshed)
    }

    /** Share: the link is the page's share URL with the session id the server made, handed to WeChat (absent here). */
    @Test
    fun shareBuildsLinkFromServerSession() {
        // The family list is loaded first, so the share title can start with member 10002's
        // nickname, Mum.
        runBlocking { UserConfigMMKV.loadFamilyList() }
        val activity = page { ShowWebActivity.showHealthPortrait(host, 2, "2026-12-01", "10002") }
        tap(activity, R.id.appBarRightButton)
        assertTrue(kit.settle { kit.dialog(activity) is SharePanelDialogFragment })
        val panel = kit.dialog(activity) as SharePanelDialogFragment
        // Opening the panel records a share session on the server. The newest session must belong
        // to 10002, and its id must end the share link.
        val session = synchronized(kit.server.state) { kit.server.state.list("shareSessions").last() }
        assertEquals("10002", session.str("uid"))
        assertTrue(panel.shareUrl.contains("pages/share/report/daily?"))
        assertTrue(panel.shareUrl.endsWith("&sessionId=${session.str("sessionId")}"))
        assertTrue(panel.shareTitle, panel.shareTitle.startsWith("Mum"))
        // With no WeChat app, sharing to friends ends in the install prompt.
        panel.requireView().findViewById<View>(R.id.shareWechatFriends).performClick()
        assertEquals(activity.getString(R.string.plze_install_we_chat_first), toast())
    }

    /** Voice report: a non-member is sent to membership; a member hears the server's report text. */
    @Test
    fun voiceReportIsForMembersAndSpeaksServerText() {
        val date = LocalDate.now().minusDays(1).toString()
        val activity = page { ShowWebActivity.showHealthPortrait(host, 2, date, "10002") }
        tap(activity, R.id.appBarRightButton2)
        // Without membership the speak button only brings up the VIP prompt; kit.grant then
        // changes 10002's membership before the second tap.
        kit.assertVipPrompt(activity)
        kit.grant("10002", 27)
        tap(activity, R.id.appBarRightButton2)
        assertTrue(kit.settle { ShadowTextToSpeech.getLastTextToSpeechInstance() != null })
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        tts.onInitListener.onInit(android.speech.tts.TextToSpeech.SUCCESS) // the platform engine is ready (Robolectric leaves this to the test)
        // Fetches the report text straight from the same endpoint, so the expected text follows
        // the server's data for that date.
        val expected = runBlocking {
            getRequest("/share/speech/dailyReport", hashMapOf("uid" to "10002", "date" to date))
                .toParser(object : ResultBodyDataParser<String>() {}).await()
        }
        assertTrue(expected.contains("heartRate 78"))
        // The spoken chunks are joined before comparing, so a text split over several speak calls
        // still matches.
        kit.settle { tts.spokenTextList.joinToString("") == expected }
        assertEquals(expected, tts.spokenTextList.joinToString(""))
    }
}
