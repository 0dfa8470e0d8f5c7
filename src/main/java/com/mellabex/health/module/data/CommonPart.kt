/*
 * Shared helpers for the health data screens. Suspend functions fetch articles, measurement
 * summaries, control targets and member benefits on the IO dispatcher, and they return null early
 * when no family member is selected in UserConfigMMKV. View helpers take those results and show,
 * hide, colour or theme evaluation cards. Calendar extensions use one index for the period, 0 day,
 * 1 week, 2 month and 3 year, to label, step and compare periods. The @JvmName functions give Java
 * callers plain static versions of the extensions.
 */
package com.mellabex.health.module.data

import android.Manifest
import android.content.res.ColorStateList
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.text.buildSpannedString
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.rxLifeScope
import androidx.recyclerview.widget.RecyclerView
import com.zenlenix.jkit.adapter.ListAdapter
import com.zenlenix.jkit.forAttrColor
import com.zenlenix.jkit.gone
import com.zenlenix.jkit.toPatternString
import com.zenlenix.jkit.visible
import com.mellabex.health.R
import com.mellabex.health.common.CommonActivity
import com.mellabex.health.common.CommonFragment
import com.mellabex.health.common.SharePanelDialogFragment
import com.mellabex.health.common.VipOpenTipDialogFragment
import com.mellabex.health.entity.Article
import com.mellabex.health.entity.ControlTarget
import com.mellabex.health.entity.HealthBoxData
import com.mellabex.health.entity.HealthBoxTheme
import com.mellabex.health.entity.RagingSummary
import com.mellabex.health.mmkv.UserConfigMMKV
import com.mellabex.health.module.h5.ShowRechargeActivity
import com.mellabex.health.module.launch.SplashScreenActivity
import com.mellabex.health.network.ResultBodyArrayParser
import com.mellabex.health.network.ResultBodyDataParser
import com.mellabex.health.network.getRequest
import com.mellabex.health.tools.forColor
import com.mellabex.health.tools.forString
import com.mellabex.health.tools.getShareUrl
import com.mellabex.health.tools.getToCurrentWeekStr
import com.mellabex.health.tools.newAlertDialog
import com.mellabex.health.view.RoundBlurView
import java.util.Calendar
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import permissions.dispatcher.PermissionUtils
import rxhttp.async
import rxhttp.toParser
import rxhttp.tryAwait
import rxhttp.wrapper.cahce.CacheMode

// #####################################  数据模块公共部分 start ########################################

/**
 * 获取 文章
 */
suspend fun getModuleArticle(cardType: String) = withContext(Dispatchers.IO) {
    // The Deferred is started in the withContext scope, so withContext waits for it before
    // returning. Callers get an already finished result. REQUEST_NETWORK_FAILED_READ_CACHE asks
    // the network first and falls back to the cache only when that request fails.
    getRequest(
        "/measure/queryMaterialArticle",
        hashMapOf(
            "measureItemType" to cardType
        ),
        false,
        true,
        CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE
    )
        .toParser(object : ResultBodyArrayParser<Article>() {})
        .async(this)
}

/**
 * 获取 测量评价 摘要
 */
suspend fun getRagingSummaryAsync(
    moduleType: String,
    startTime: Long? = null, endTime: Long? = null
) = withContext(Dispatchers.IO) {
    // With no selected family member, no request is sent and the caller gets null instead of a
    // Deferred, so callers must handle both a null Deferred and a null result.
    val uid = UserConfigMMKV.selectedFamilyId ?: return@withContext null
    getRequest(
        "/measure/measureDataCountInfo",
        hashMapOf<String, Any?>(
            "uid" to uid,
            "measureItemType" to moduleType,
            "beginTimestamp" to startTime,
            "endTimestamp" to endTime
        ),
        false,
        false,
        CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE
    )
        .toParser(object : ResultBodyDataParser<RagingSummary>() {})
        .async(this)
}

/**
 * 获取 管控目标
 */
suspend fun getControlTarget(type: String) = withContext(Dispatchers.IO) {
    // Both the signed-in user and the selected family member are required, because the request
    // sends both ids; if either is missing the result is null.
    val user = UserConfigMMKV.user ?: return@withContext null
    val uid = UserConfigMMKV.selectedFamilyId ?: return@withContext null
    // Unlike the other fetchers, this one awaits here, so it returns a single ControlTarget or
    // null. tryAwait turns a failed request into null before the lookup.
    getRequest(
        "/user/health/getControlTargets",
        hashMapOf<String, Any?>(
            "mainUserId" to user.uid,
            "familyUserId" to uid
        ),
        false,
        true,
        CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE
    )
        .toParser(object : ResultBodyArrayParser<ControlTarget>() {})
        .async(this)
        .tryAwait()
        ?.firstOrNull {
            // Only the first target whose type equals the requested type is kept; no match also
            // yields null.
            type == it.type
        }
}

/**
 * Awaits the fetched list and toggles both the container and the list together. A null Deferred, a
 * failed request or an empty list all hide them.
 */
suspend fun <T> setEvaluationListContent(
    result: Deferred<List<T>?>?,//获取数据结果
    viewGroup: ViewGroup?,//列表父视图
    recyclerView: RecyclerView?,//列表视图
    adapter: ListAdapter<T>//列表适配器
) {
    val list = result?.tryAwait()
    if (list.isNullOrEmpty()) {
        viewGroup?.gone()
        recyclerView?.gone()
    } else {
        viewGroup?.visible()
        recyclerView?.visible()
        // The adapter is updated only for a non-empty list, so on the hidden path it keeps
        // whatever data it had before.
        adapter.setData(list)
    }
}


/**
 * 检查当前选中用户的会员权益是否包含目标权益
 *
 * @param equityPid 权益id
 * @param showDialog 失败时是否显示弹框
 * @return true-使用 false-未使用
 */
suspend fun CommonActivity.checkMemberEquity(equityPid: Long, showDialog: Boolean = true): Boolean = coroutineScope {
    // Loads every benefit id of the selected family member. tryAwait plus orEmpty turns a failed
    // request into an empty list, so a failure counts as not entitled and can still show the VIP
    // dialog.
    getRequest(
        "/userMembership/queryUserAllMemberBenefits",
        hashMapOf(
            "uid" to UserConfigMMKV.selectedFamilyId
        ),
        false,
        false,
        CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE
    )
        .toParser(object : ResultBodyArrayParser<Long>() {})
        .async(this)
        .tryAwait()
        .orEmpty()
        .run {
            // Branch order matters: a matching id returns true before any dialog. Both other
            // branches return false, and they differ only in whether the prompt is shown.
            when {
                contains(equityPid) -> true
                showDialog -> {
                    VipOpenTipDialogFragment().apply {
                        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogFragmentTheme)
                        onConfirm = {
                            ShowRechargeActivity.showVipCenter(this@checkMemberEquity)
                        }
                    }.show(supportFragmentManager, null)
                    false
                }
                else -> false
            }
        }
}

/**
 * The extension and this wrapper compile to static methods with the same JVM signature, because
 * the receiver becomes the first parameter. The distinct JvmName avoids that clash, and the
 * wrappers below use the same pattern.
 */
@JvmName("checkMemberEquityOf")
suspend fun checkMemberEquity(activity: CommonActivity, equityPid: Long, showDialog: Boolean = true) =
    activity.checkMemberEquity(equityPid, showDialog)

@JvmName("setStatusInfoOf")
fun setStatusInfo(activity: CommonActivity, cardType: String, data: HealthBoxData, layout: ViewGroup) =
    activity.setStatusInfo(cardType, data, layout)

/**
 * Fills a status card from HealthBoxData. A missing riskInterpret is treated as "not a member".
 * Non-members outside the preview version see the blur overlay, the check-more label and a
 * fallback text. The card theme comes from healthStatusColor.
 */
fun CommonActivity.setStatusInfo(cardType: String, data: HealthBoxData, layout: ViewGroup) {
    layout.findViewById<TextView>(R.id.evaluateStatus).run {
        // Only the first risk entry is shown; a null or empty list shows the "unknown" string.
        text = data.riskList?.firstOrNull() ?: forString(R.string.unknown)
    }
    val noMember = data.riskInterpret == null
    layout.findViewById<RoundBlurView>(R.id.memberBlurView).run {
        visibility = if (noMember && !SplashScreenActivity.isPreviewingVersion) View.VISIBLE else View.GONE
    }
    layout.findViewById<TextView>(R.id.checkMore).run { visibility = if (noMember && !SplashScreenActivity.isPreviewingVersion) View.VISIBLE else View.GONE }
    // The click handler is attached whether or not the overlay is visible; it can only be tapped
    // when the non-member branch made it visible.
    layout.findViewById<RoundBlurView>(R.id.memberBlurView).setOnClickListener {
        VipOpenTipDialogFragment().apply {
            setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogFragmentTheme)
            onConfirm = {
                ShowRechargeActivity.showVipCenter(this@setStatusInfo)
            }
        }.show(supportFragmentManager, null)
    }
    layout.findViewById<TextView>(R.id.evaluateContent).run {
        if (data.riskInterpret == null) text =
            forString(R.string.evaluate_content_when_no_member)
        else text = data.riskInterpret
    }
    // Looks up the first theme whose themeType equals healthStatusColor; any unmatched value falls
    // back to UNKNOWN.
    val healthBoxTheme = HealthBoxTheme.values().find {
        data.healthStatusColor == it.themeType
    } ?: HealthBoxTheme.UNKNOWN
    layout.findViewById<TextView>(R.id.evaluateContent).backgroundTintList = ColorStateList.valueOf(healthBoxTheme.textBgColor)
    layout.setBackgroundResource(healthBoxTheme.bgResId)
}

/**
 * Builds a two-line title: a label chosen by isAbnormal, then the count enlarged 1.5 times and
 * coloured, then the "times" suffix. For count "3", only "3" carries the spans.
 */
fun TextView.setRagingStaticTitle(count: String, isAbnormal: Boolean) {
    text = buildSpannedString {
        append(if (isAbnormal) forString(R.string.abnormal) else forString(R.string.measurement_evaluation))
        append('\n')
        val foregroundColorSpan =
            ForegroundColorSpan(if (isAbnormal) forColor(R.color.label_error) else context.forAttrColor(R.attr.text_1))
        // 次数部分放大并着色
        val start = length
        // start was read before this append, so the span range from start to length covers exactly
        // the count text.
        append(count)
        setSpan(
            RelativeSizeSpan(1.5f),
            start,
            length,
            Spanned.SPAN_INCLUSIVE_EXCLUSIVE
        )
        setSpan(
            foregroundColorSpan,
            start,
            length,
            Spanned.SPAN_INCLUSIVE_EXCLUSIVE
        )
        // The spans end EXCLUSIVE, so this suffix, appended after them, keeps normal size and
        // colour.
        append(forString(R.string.times))
    }
}

@JvmName("setRagingStaticTitleOf")
fun setRagingStaticTitle(textView: TextView, count: String, isAbnormal: Boolean) = textView.setRagingStaticTitle(count, isAbnormal)

@JvmName("getStrBySelectOf")
fun getStrBySelect(cal: Calendar, selectPosition: Int) = cal.getStrBySelect(selectPosition)

@JvmName("previousBySelectOf")
fun previousBySelect(cal: Calendar, selectPosition: Int) = cal.previousBySelect(selectPosition)

@JvmName("nextBySelectOf")
fun nextBySelect(cal: Calendar, selectPosition: Int) = cal.nextBySelect(selectPosition)

@JvmName("getDayDiffOf")
fun getDayDiff(cal: Calendar) = cal.getDayDiff()

@JvmName("getWeekDiffOf")
fun getWeekDiff(cal: Calendar) = cal.getWeekDiff()

@JvmName("getMonthDiffOf")
fun getMonthDiff(cal: Calendar) = cal.getMonthDiff()

@JvmName("shareHealthModuleOf")
fun shareHealthModule(activity: CommonActivity, type: String, date: Long) = activity.shareHealthModule(type, date)

/**
 * The index picks the label format: 0 full date, 1 week text, 2 year-month, 3 year. Any other
 * index returns an empty string.
 */
fun Calendar.getStrBySelect(selectPosition: Int): String {
    return when (selectPosition) {
        0 -> toPatternString(forString(R.string.yyyy_mm_dd))
        1 -> getToCurrentWeekStr()
        2 -> toPatternString(forString(R.string.yyyy_mm))
        3 -> toPatternString("yyyy" + forString(R.string.year))
        else -> ""
    }
}

/**
 * Moves this Calendar in place one period back for the same index; unknown indexes leave it
 * unchanged.
 */
fun Calendar.previousBySelect(selectPosition: Int) {
    when (selectPosition) {
        0 -> add(Calendar.DATE, -1)
        1 -> add(Calendar.WEEK_OF_YEAR, -1)
        2 -> add(Calendar.MONTH, -1)
        3 -> add(Calendar.YEAR, -1)
    }
}

/**
 * Moves this Calendar in place one period forward for the same index; unknown indexes leave it
 * unchanged.
 */
fun Calendar.nextBySelect(selectPosition: Int) {
    when (selectPosition) {
        0 -> add(Calendar.DATE, 1)
        1 -> add(Calendar.WEEK_OF_YEAR, 1)
        2 -> add(Calendar.MONTH, 1)
        3 -> add(Calendar.YEAR, 1)
    }
}

/**
 * Compares dates as yyyyMMdd integers. Because compareTo on Int is used, the result is only a
 * sign: 1 if this day is before now, 0 on the same day, -1 if after, never a day count.
 */
fun Calendar.getDayDiff(now: Calendar = Calendar.getInstance()): Int {
    val selfStr = toPatternString("yyyyMMdd").toInt()
    val nowStr = now.toPatternString("yyyyMMdd").toInt()
    return nowStr.compareTo(selfStr)
}

fun Calendar.getWeekDiff(now: Calendar = Calendar.getInstance()): Int {
    // The week key is yyyyMM times 100 plus WEEK_OF_MONTH, so weeks are ordered by month first and
    // then by week within that month. As above, only the sign is returned.
    val selfStr = toPatternString("yyyyMM").toInt() * 100 + get(Calendar.WEEK_OF_MONTH)
    val nowStr = now.toPatternString("yyyyMM").toInt() * 100 + now[Calendar.WEEK_OF_MONTH]
    return nowStr.compareTo(selfStr)
}

/**
 * The same sign-only comparison at month granularity, using yyyyMM integers.
 */
fun Calendar.getMonthDiff(now: Calendar = Calendar.getInstance()): Int {
    val selfStr = toPatternString("yyyyMM").toInt()
    val nowStr = now.toPatternString("yyyyMM").toInt()
    return nowStr.compareTo(selfStr)
}


/**
 * 分享健康模块
 */
fun CommonActivity.shareHealthModule(type: String, date: Long) = rxLifeScope.launch {
    // The share runs in the activity's rxLifeScope and stops silently when no share URL is
    // produced.
    val url = getShareUrl(
        type, UserConfigMMKV.selectedFamilyId,
        date.toPatternString("yyyy-MM-dd")
    ) ?: return@launch
    // The nickname comes from the currently loaded family list; it is null if the list is not
    // loaded or has no matching member.
    val nick = UserConfigMMKV.liveFamilyList.value?.find {
        it.familyUserId == UserConfigMMKV.selectedFamilyId
    }?.fmNickName
    // Maps the module type to its display name for the title; unknown types give an empty string.
    val unit = when (type) {
        "Weight" -> forString(R.string.weight)
        "BloodPressure" -> forString(R.string.blood_pressure)
        "BloodLipids" -> forString(R.string.blood_fats)
        "SpO2" -> forString(R.string.spo2h)
        "Heart" -> forString(R.string.heart_health)
        "Sleep" -> forString(R.string.sleep)
        "BloodSugar" -> forString(R.string.blood_sugar)
        "SportRecord" -> forString(R.string.sport)
        "Temperature" -> forString(R.string.temperature)
        else -> ""
    }
    SharePanelDialogFragment.show(supportFragmentManager) {
        shareTitle = (
            String.format(
                forString(R.string.format_health_module_share_title),
                nick,
                unit,
                date.toPatternString(forString(R.string.yyyy_mm_dd))
            )
        )
        shareContent = forString(R.string.health_module_share_desc)
        shareUrl = url
    }
}

/**
 * 权限申请错误，显示提醒
 */
fun CommonActivity.perAlertDialog(permissions: Array<String>, onAfter: (Boolean) -> Unit) {
    if (PermissionUtils.hasSelfPermissions(this, *permissions)) {
        onAfter(true)
    } else {
        // Matching uses the comma-joined list, so order matters. CAMERA then
        // WRITE_EXTERNAL_STORAGE matches the third branch; the reverse order matches nothing.
        val textId = when (permissions.joinToString(",")) {
            Manifest.permission.ACCESS_FINE_LOCATION -> {
                R.string.desc_per_request_location
            }
            Manifest.permission.CAMERA -> {
                R.string.desc_per_request_camera
            }
            Manifest.permission.CAMERA + "," + Manifest.permission.WRITE_EXTERNAL_STORAGE -> {
                R.string.desc_per_request_camera_write
            }
            else -> return
        }
        // The first dialog callback reports true and the second reports false to onAfter.
        newAlertDialog(textId, { onAfter(true) }, { onAfter(false) }, R.string.i_know, 0)
    }
}

/**
 * The host activity must be a CommonActivity, because the cast is unchecked; the result is
 * forwarded unchanged.
 */
fun CommonFragment.perAlertDialog(permissions: Array<String>, onAfter: (Boolean) -> Unit) {
    (supportActivity as CommonActivity).perAlertDialog(permissions) {
        onAfter(it)
    }
}

// #####################################  数据模块公共部分 end ########################################
