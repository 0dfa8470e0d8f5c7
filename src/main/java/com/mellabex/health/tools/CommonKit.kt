/*
 * Provides top-level Android helpers: date parsing, week, month and year boundaries and chart
 * positions, resource and coroutine Job shortcuts, hex and Unicode string conversion,
 * touch-interception setups, JSON building and parsing, password visibility toggles, and
 * share-link building after a network request. Most calendar helpers write into one shared
 * Calendar, so each call overwrites the last one's fields and must return its value before the
 * next helper runs. Many functions also come as an extension or property whose @JvmName gives Java
 * a distinct name, and these twins only delegate.
 */
package com.mellabex.health.tools

import android.annotation.SuppressLint
import android.content.Context
import android.location.LocationManager
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.zenlenix.jkit.AppKit
import com.zenlenix.jkit.LogKit
import com.zenlenix.jkit.TimeKit
import com.mellabex.health.App
import com.mellabex.health.R
import com.mellabex.health.common.CommonActivity
import com.mellabex.health.common.CommonApp
import com.mellabex.health.common.GlobalVar
import com.mellabex.health.entity.ModuleData
import com.mellabex.health.mmkv.UserConfigMMKV
import com.mellabex.health.network.ResultBodyDataParser
import com.mellabex.health.network.getRequest
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.regex.Pattern
import kotlinx.coroutines.Job
import org.json.JSONObject
import rxhttp.toParser
import rxhttp.wrapper.cahce.CacheMode
import kotlin.math.abs
import kotlin.math.pow
import kotlin.random.Random

/**
 * Returns true when either the GPS or the network provider is enabled. The application object is
 * cast to App, so this throws if the application is another type.
 */
fun isLocationServiceEnable(): Boolean {
    val locationManager =
        (CommonApp.obtain() as App).getSystemService(Context.LOCATION_SERVICE) as LocationManager
    val gps =
        locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
    val network =
        locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    return gps || network
}

/**
 * Parses with the device's default locale and time zone. A parse failure or a bad pattern is
 * printed and yields 0 instead of throwing, so a result of 0 stands for both failure and the
 * epoch.
 */
fun changeTimeToStamp(parseTime: String, pattern: String): Long {
    var timeStamp:Long = 0
    try {
        val sdf = SimpleDateFormat(pattern, Locale.getDefault());
        val date =sdf.parse(parseTime);
        timeStamp = date?.time ?: 0;
    } catch (e: Exception) {
        e.printStackTrace();
    }
    return timeStamp;
}

@JvmName("changeTimeToStampOf")
fun String.changeTimeToStamp(pattern: String): Long = changeTimeToStamp(this, pattern)

/**
 * 计算年龄
 */
fun calAge(birthday: String?, nowDate: Long? = null): Float {
    if (birthday == null) {
        return 0f
    }
    // Gives age in fractional years: the whole seconds between nowDate (or now) and the yyyy-MM-dd
    // birthday, divided by a 365-day year. For example, 730 days elapsed gives 2.0.
    return ((nowDate ?: System.currentTimeMillis()) / 1000 - changeTimeToStamp(
        birthday,
        "yyyy-MM-dd"
    ) / 1000) / (365f * 24 * 60 * 60)
}

/**
 * Scratch Calendar shared by the calendar helpers. NONE mode skips locking on first use, and each
 * helper overwrites its time, so read each result before calling the next helper.
 */
private val tempCalendar by lazy(LazyThreadSafetyMode.NONE) {
    Calendar.getInstance()
}

/**
 * Formats the Monday-to-Sunday week containing this calendar as "start ~ end". The start uses the
 * yyyy_mm_dd string resource as its pattern and the end uses the mm_dd resource.
 */
val Calendar.toCurrentWeekStr: String
    get() {
        val sdf1 = TimeKit.toPatternString(this.weekFirstDayTime, forString(R.string.yyyy_mm_dd))
        val sdf2 =
            TimeKit.toPatternString(this.weekLastDayTime, forString(R.string.mm_dd_date_format))
        return "$sdf1 ~ $sdf2"
    }

@JvmName("toCurrentWeekStrOf")
fun Calendar.getToCurrentWeekStr(): String = toCurrentWeekStr

val Calendar.weekFirstDayTime: Long
    get() {
        // Copies the receiver's instant so the receiver stays untouched. Making Monday the first
        // weekday lets DAY_OF_WEEK resolve within a Monday-start week before the time fields get
        // 0, 0 through TimeKit.
        tempCalendar.timeInMillis = timeInMillis
        tempCalendar.firstDayOfWeek = Calendar.MONDAY
        tempCalendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY)
        TimeKit.setTime(tempCalendar, 0, 0)
        return tempCalendar.timeInMillis
    }

val Calendar.weekLastDayTime: Long
    get() {
        // Same steps as weekFirstDayTime, but lands on the Sunday that closes the week and passes
        // 23, 59.
        tempCalendar.timeInMillis = timeInMillis
        tempCalendar.firstDayOfWeek = Calendar.MONDAY
        tempCalendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY)
        TimeKit.setTime(tempCalendar, 23, 59)
        return tempCalendar.timeInMillis
    }

val Calendar.monthFirstDayTime: Long
    get() {
        // Sets the date from the receiver's year and month, read through TimeKit, with day 1 and
        // time 0, 0.
        TimeKit.setDate(tempCalendar, TimeKit.getYear(this), TimeKit.getMonth(this), 1)
        TimeKit.setTime(tempCalendar, 0, 0)
        return tempCalendar.timeInMillis
    }

val Calendar.monthLastDayTime: Long
    get() {
        tempCalendar.timeInMillis = timeInMillis
        // getActualMaximum picks 28, 29, 30 or 31 to suit the month and year.
        tempCalendar.set(Calendar.DAY_OF_MONTH, tempCalendar.getActualMaximum(Calendar.DAY_OF_MONTH))
        TimeKit.setTime(tempCalendar, 23, 59)
        return tempCalendar.timeInMillis
    }

val Calendar.yearFirstDayTime: Long
    get() {
        TimeKit.setDate(tempCalendar, TimeKit.getYear(this), Calendar.JANUARY, 1)
        TimeKit.setTime(tempCalendar, 0, 0)
        return tempCalendar.timeInMillis
    }

val Calendar.yearLastDayTime: Long
    get() {
        tempCalendar.timeInMillis = timeInMillis
        // The month is set before the day so that the day maximum comes from the year's last
        // month, not the receiver's month.
        tempCalendar.set(Calendar.MONTH, tempCalendar.getActualMaximum(Calendar.MONTH))
        tempCalendar.set(Calendar.DAY_OF_MONTH, tempCalendar.getActualMaximum(Calendar.DAY_OF_MONTH))
        TimeKit.setTime(tempCalendar, 23, 59)
        return tempCalendar.timeInMillis
    }

/**
 * Java-facing wrappers: each one forwards to the matching boundary property, taking the Calendar
 * either as a parameter or as a receiver.
 */
@JvmName("weekFirstDayTimeOf") fun getWeekFirstDayTime(cal: Calendar) = cal.weekFirstDayTime
@JvmName("weekLastDayTimeOf") fun getWeekLastDayTime(cal: Calendar) = cal.weekLastDayTime
@JvmName("monthFirstDayTimeOf") fun getMonthFirstDayTime(cal: Calendar) = cal.monthFirstDayTime
@JvmName("monthLastDayTimeOf") fun getMonthLastDayTime(cal: Calendar) = cal.monthLastDayTime
@JvmName("yearFirstDayTimeOf") fun getYearFirstDayTime(cal: Calendar) = cal.yearFirstDayTime
@JvmName("yearLastDayTimeOf") fun getYearLastDayTime(cal: Calendar) = cal.yearLastDayTime
@JvmName("weekFirstDayTimeExt") fun Calendar.getWeekFirstDayTime() = weekFirstDayTime
@JvmName("weekLastDayTimeExt") fun Calendar.getWeekLastDayTime() = weekLastDayTime
@JvmName("monthFirstDayTimeExt") fun Calendar.getMonthFirstDayTime() = monthFirstDayTime
@JvmName("monthLastDayTimeExt") fun Calendar.getMonthLastDayTime() = monthLastDayTime
@JvmName("yearFirstDayTimeExt") fun Calendar.getYearFirstDayTime() = yearFirstDayTime
@JvmName("yearLastDayTimeExt") fun Calendar.getYearLastDayTime() = yearLastDayTime

/**
 * 把一个时间戳转换为当天的时间位置
 */
fun timeInMillisToDayPosition(actual: Long, min: Long, interval: Int = 10): Int {
    // Counts whole interval-minute slots from min by truncating division. With the default of 10,
    // a time 95 minutes after min is slot 9. An interval of 0 throws ArithmeticException.
    return ((actual - min) / 1000 / 60 / interval).toInt()
}

@JvmName("timeInMillisToDayPositionOf")
fun Long.timeInMillisToDayPosition(min: Long, interval: Int = 10) = timeInMillisToDayPosition(this, min, interval)

/**
 * 把一个时间戳转换为当天的时间位置
 */
fun timeInMillisToSecondPosition(actual: Long, min: Long): Int {
    // Whole seconds from min, narrowed to Int. The value wraps once the gap passes Int.MAX_VALUE
    // seconds, which is about 68 years.
    return ((actual - min) / 1000).toInt()
}

@JvmName("timeInMillisToSecondPositionOf")
fun Long.timeInMillisToSecondPosition(min: Long) = timeInMillisToSecondPosition(this, min)

/**
 * 把一个时间戳转换为天位置
 */
fun timeInMillisInWeekPosition(timeInMillis: Long): Int {
    tempCalendar.timeInMillis = timeInMillis
    val week = tempCalendar[Calendar.DAY_OF_WEEK]
    // Calendar numbers Sunday as 1 and Monday as 2, so Monday maps to 0 and Saturday to 5. Sunday
    // is special-cased to 6.
    return if (week == Calendar.SUNDAY) 6 else week - 2
}

@JvmName("timeInMillisInWeekPositionOf")
fun Long.timeInMillisInWeekPosition() = timeInMillisInWeekPosition(this)

fun timeInMillisInMonthPosition(timeInMillis: Long): Int {
    tempCalendar.timeInMillis = timeInMillis
    // Zero-based day index: TimeKit's day-of-month minus one.
    return TimeKit.getDayOfMonth(tempCalendar) - 1
}

@JvmName("timeInMillisInMonthPositionOf")
fun Long.timeInMillisInMonthPosition() = timeInMillisInMonthPosition(this)

fun timeInMillisInYearPosition(timeInMillis: Long): Int {
    tempCalendar.timeInMillis = timeInMillis
    // Calendar.MONTH is already zero-based, so January gives 0.
    return tempCalendar.get(Calendar.MONTH)
}

@JvmName("timeInMillisInYearPositionOf")
fun Long.timeInMillisInYearPosition() = timeInMillisInYearPosition(this)

fun timeInMillisInBloodSugarYearPosition(timeInMillis: Long): Float {
    tempCalendar.timeInMillis = timeInMillis
    // Returns the zero-based month plus the share of the month already passed. If TimeKit reports
    // day 16 of a 30-day month with MONTH 3, the result is 3 + 15/30 = 3.5. The day-1 branch gives
    // the bare month, which matches the formula.
    return if (TimeKit.getDayOfMonth(tempCalendar) == 1) {
        tempCalendar.get(Calendar.MONTH).toFloat()
    } else {
        tempCalendar.get(Calendar.MONTH).toFloat() +
                (TimeKit.getDayOfMonth(tempCalendar) - 1) / tempCalendar.getActualMaximum(
            Calendar.DATE
        ).toFloat()
    }
}

fun forString(@StringRes resId: Int): String {
    // Looks the string up through the application object, so no Activity context is needed. An
    // unknown id throws Resources.NotFoundException.
    return CommonApp.obtain<CommonApp>().getString(resId)
}

fun forColor(@ColorRes resId: Int): Int {
    return ContextCompat.getColor(CommonApp.obtain<CommonApp>(), resId)
}

@JvmName("forStringOf")
fun Int.forString(): String = forString(this)

val Int.forString: String
    get() = forString(this)

@JvmName("forColorOf")
fun Int.forColor(): Int = forColor(this)

/**
 * Does nothing for a null, completed or already cancelled job.
 */
fun Job?.safeCancel() {
    if (this == null) {
        return
    }
    if (!this.isActive || this.isCancelled) {
        return
    }
    this.cancel()
}

@JvmName("safeCancelOf")
fun safeCancel(job: Job?) = job.safeCancel()

fun Job?.isRunning(): Boolean {
    return if (this == null) {
        false
    } else this.isActive && !this.isCancelled
}

@JvmName("isRunningOf")
fun isRunning(job: Job?) = job.isRunning()

fun String?.isValidTelephoneLength(): Boolean {
    if (this.isNullOrEmpty()) {
        return false
    }
    val length = this?.length ?: 0
    // Checks only the character count, from 5 to 15 inclusive. The characters need not be digits.
    return length in 5..15
}


fun Int.toHexString(): String {
    return Integer.toHexString(this)
}

/**
 * Left-pads the hex code to four digits: 'A' (65) gives "41", then "0041". A Char holds 16 bits,
 * so the hex string never exceeds four digits.
 */
fun encodeChar(c: Char): String {
    val hex = c.code.toHexString()
    return when (hex.length) {
        4 -> hex
        3 -> {
            "0$hex"
        }
        2 -> {
            "00$hex"
        }
        1 -> {
            "000$hex"
        }
        else -> {
            "0000"
        }
    }
}

fun String.encodeToUnicode(): String {
    val builder = StringBuilder()
    // Writes four digits per UTF-16 unit with no separator, so "AB" becomes "00410042".
    // decodeUnicode reverses this.
    toCharArray().forEach {
        builder.append(encodeChar(it))
    }
    return builder.toString()
}

fun String.decodeUnicode(): String {
    //解码
    fun de(hexStr: String): Char {
        val res = hexStr.toInt(16)
        return res.toChar()
    }

    var builder: StringBuilder? = StringBuilder()
    // Parses each four-character chunk as hex into one Char, so "00410042" gives "AB". A non-hex
    // chunk makes toInt(16) throw NumberFormatException. A shorter trailing chunk is parsed as it
    // stands.
    val subArr = splitStringByLength(4)
    if (subArr != null) {
        for (str in subArr) {
            var c: Char? = null
            if (str?.isNotEmpty() == true) {
                c = de(str)
            }
            if (c != null) {
                builder?.append(c)
            }
        }
    } else {
        return ""
    }
    return builder.toString()
}

@JvmName("decodeUnicodeOf")
fun decodeUnicode(text: String) = text.decodeUnicode()

@Suppress("SpellCheckingInspection")
fun String.splitStringByLength(length: Int): Array<String?>? {
    val strLen = this.length
    if (strLen == 0) {
        return null
    }
    val remain = length
    // Uses ceiling division for the chunk count: 10 characters with length 4 give chunks of 4, 4
    // and 2. An empty string returns null, and a length of 0 throws ArithmeticException.
    var quotient = strLen / remain
    if (strLen % remain != 0) {
        quotient++
    }
    val subStrArr = arrayOfNulls<String>(quotient)

    if (quotient > 0) {
        for (i in 0 until quotient) {

            if (i < quotient - 1) {
                subStrArr[i] = this.substring(i * remain, (i + 1) * remain)
            } else {
                subStrArr[i] = this.substring(i * remain)
            }
        }
    }
    return subStrArr
}


fun Map<*, *>.intValue(key: String): Int {
    return try {
        // Only a value stored as an Int passes the cast. A missing key, a null, or a Long falls
        // back to 0.
        this[key] as Int
    } catch (e: Exception) {
        0
    }
}

fun String.extractMacAddress(): String? {
    // Matches the first six two-digit hex groups joined by colons or hyphens, in any case.
    // Separators may be mixed within one match.
    val pattern = Pattern.compile("([A-Fa-f0-9]{2}[:-]){5}[A-Fa-f0-9]{2}")
    val matcher = pattern.matcher(this)
    return if (matcher.find()) {
        matcher.group()
    } else {
        null
    }
}


fun String.extractImei(): String? {
    // Matches 15 digits, extended to 17 when two more follow. Only the first match is returned, so
    // a 20-digit run yields its first 17 digits.
    val pattern = Pattern.compile("[\\d]{15}(?:[\\d]{2})?")
    val matcher = pattern.matcher(this)
    return if (matcher.find()) {
        matcher.group()
    } else {
        null
    }
}

@JvmName("extractImeiOf")
fun extractImei(text: String) = text.extractImei()


@SuppressLint("ClickableViewAccessibility")
fun View.interceptParentEvent() {
    // Blocks parent interception from finger down until finger up. Returning false keeps the
    // view's own touch handling. A view holds one touch listener, so this replaces any earlier
    // one.
    setOnTouchListener { v, event ->
        if (v === this) {
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    v.parent.requestDisallowInterceptTouchEvent(true)
                }
                MotionEvent.ACTION_UP -> {
                    v.parent.requestDisallowInterceptTouchEvent(false)
                }
            }
        }
        return@setOnTouchListener false
    }
}


fun doSomethingOnTopActivity(delayTimeInMillis: Long = 0, taskBlock: (CommonActivity.() -> Unit)) {
    // Looks up the top activity when the task runs, not when it is posted. The block is skipped
    // unless that activity is a live CommonActivity.
    GlobalVar.globalMainHandler.postDelayed({
        val topActivity: CommonActivity? = (AppKit.obtain().topActivity() as? CommonActivity)
        if (topActivity == null || topActivity.isDestroyed || topActivity.isFinishing) {
            return@postDelayed
        }
        topActivity.taskBlock()
    }, delayTimeInMillis)
}

fun Int.toBinaryIntList(): MutableList<Int> {
    return if (this > 0) {
        val mod = this % 2
        // Recurses on half the value and appends the remainder, so bits come most significant
        // first: 6 gives [1, 1, 0]. Zero or a negative value gives an empty list.
        val sub = (this / 2).toBinaryIntList()

        sub.apply {
            add(mod)
        }

    } else {
        ArrayList()
    }
}


fun List<Int>.toDecimalInt(): Int {
    if (this.isEmpty()) {
        return 0
    }
    var sum = 0
    // Reversing the list makes each index the bit's power of two: [1, 1, 0] gives 0·1 + 1·2 + 1·4
    // = 6. Entries are not checked to be 0 or 1.
    for ((i, v) in this.reversed().withIndex()) {
        sum += (v * 2.0.pow(i).toInt())
    }
    return sum
}

/**
 * 屏蔽上级手势
 */
@SuppressLint("ClickableViewAccessibility")
fun View.alwaysGetGesture() {
    // Same handling as interceptParentEvent.
    setOnTouchListener { v, event ->
        if (v === this) {
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    v.parent.requestDisallowInterceptTouchEvent(true)
                }
                MotionEvent.ACTION_UP -> {
                    v.parent.requestDisallowInterceptTouchEvent(false)
                }
            }
        }
        return@setOnTouchListener false
    }
}

@JvmName("alwaysGetGestureOf")
fun alwaysGetGesture(view: View) = view.alwaysGetGesture()

/**
 * 解决嵌套滑动冲突：水平滑动由自身处理，垂直滑动交给父容器处理
 */
@SuppressLint("ClickableViewAccessibility")
fun View.resolveScrollConflict(parent: ViewGroup) {
    // Each call keeps its own start point and direction in this closure. They persist across
    // events until finger up or cancel resets them.
    var startX = 0f
    var startY = 0f

    var direction = 0  // 0: 未确定, 1: 水平滑动, 2: 垂直滑动
    setOnTouchListener { _, event ->
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                startX = event.x
                startY = event.y
                // The parent starts blocked, so it cannot take the gesture before the direction is
                // known.
                parent.requestDisallowInterceptTouchEvent(true)
            }

            MotionEvent.ACTION_MOVE -> {
                if (direction != 0) return@setOnTouchListener false

                val diffX = abs(event.x - startX)
                val diffY = abs(event.y - startY)

                // A direction is fixed once one axis moves more than 50 pixels and farther than
                // the other. A move of dx 60 and dy 20 counts as horizontal. A move of dx 40 and
                // dy 10, or an exact tie, stays undecided.
                if (diffX > 50 && diffX > diffY) {
                    // 水平滑动，禁止父容器拦截
                    direction = 1
                    parent.requestDisallowInterceptTouchEvent(true)
                } else if (diffY > 50 && diffY > diffX) {
                    // 垂直滑动，允许父容器拦截事件
                    direction = 2
                    parent.requestDisallowInterceptTouchEvent(false)
                }
            }

            // Releasing the parent and clearing the state readies the listener for the next
            // gesture.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // 手指抬起或取消，恢复父容器的事件拦截
                parent.requestDisallowInterceptTouchEvent(false)
                startX = 0F
                startY = 0F
                direction = 0
            }
        }
        false
    }

}

@JvmName("resolveScrollConflictOf")
fun resolveScrollConflict(view: View, parent: ViewGroup) = view.resolveScrollConflict(parent)

fun <K, V> jsonObjectOf(vararg pairs: Pair<K, V>): JSONObject {
    val jsonObject = JSONObject()
    pairs.forEach {
        // Pairs with a null value are skipped. A non-String key throws ClassCastException, and a
        // repeated key keeps the later value.
        if (it.second != null) {
            jsonObject.put(it.first as String, it.second)
        }
    }
    return jsonObject
}

fun <K, V> jsonObjectStringOf(vararg pairs: Pair<K, V>): String {
    return jsonObjectOf(*pairs).toString()
}

inline fun <reified T> String.fromJson(): T? {
    try {
        // The anonymous TypeToken captures the reified T with its type arguments, so generic
        // targets keep their element types. Parse errors are logged and return null.
        return Gson().fromJson<T>(this, object : TypeToken<T>() {}.type)
    } catch (e: Exception) {
        LogKit.e("fromJson解析失败", e)
    }
    return null
}


fun getRandomHexString(size: Int): String {
    val r = Random
    // A size of zero or less gives an empty string.
    return  (1..size).map { "abcdef0123456789".random(r) }
        .joinToString("")
}

@SuppressLint("SetTextI18n")
fun pwdInputStyleChange(inputLayout: TextInputLayout, inputEditText: TextInputEditText) {
    // Masked text switches to plain with the open icon; anything else switches to masked with the
    // close icon.
    if (inputEditText.transformationMethod is PasswordTransformationMethod) {
        inputLayout.setEndIconDrawable(R.drawable.ic_preview_open)
        inputEditText.transformationMethod=(HideReturnsTransformationMethod.getInstance())
    } else {
        inputLayout.setEndIconDrawable(R.drawable.ic_preview_close)
        inputEditText.transformationMethod=(PasswordTransformationMethod.getInstance())
    }
    // Puts the caret after the last character so editing continues at the end.
    inputEditText.setSelection(inputEditText.text?.length ?: 0)
}

fun pwdInputStyleChange(inputEditText: EditText, endIcon: ImageView) {
    if (inputEditText.transformationMethod is PasswordTransformationMethod) {
        endIcon.setImageResource(R.drawable.ic_preview_open)
        inputEditText.transformationMethod=(HideReturnsTransformationMethod.getInstance())
    } else {
        endIcon.setImageResource(R.drawable.ic_preview_close)
        inputEditText.transformationMethod=(PasswordTransformationMethod.getInstance())
    }
    inputEditText.setSelection(inputEditText.text?.length ?: 0)
}

@JvmName("pwdInputStyleChangeOf")
fun EditText.pwdInputStyleChange(endIcon: ImageView) = pwdInputStyleChange(this, endIcon)

fun List<ModuleData>.getModuleData(type: String): ModuleData? {
    for (item in this) {
        // Items without an itemDict never match. Null is returned when nothing matches.
        if (item.itemDict?.itemType == type) {
            return item
        }

    }
    return null
}

@JvmName("getModuleDataOf")
fun getModuleData(list: List<ModuleData>, type: String) = list.getModuleData(type)

suspend fun getShareUrl(
    cate: String,
    uid: String? = UserConfigMMKV.selectedFamilyId,
    date: String
): String? {
    // Suspends until the session id arrives, reading the cache if the network request fails. The
    // request runs before the category check, so an unknown category still makes the call.
    val session = getRequest(
        "/share/getUserSessionId",
        hashMapOf("uid" to uid),
        false,
        false,
        CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE
    ).toParser(object : ResultBodyDataParser<String>() {}).await()

    // The category selects the page, then sessionId, uid and date are appended as query
    // parameters.
    return when (cate) {
        "Weight" -> {
            "https://dl.share.example/#/health/weight"
        }
        "BloodPressure" -> {
            "https://dl.share.example/#/health/bloodPressure"
        }
        "BloodLipids" -> {
            "https://dl.share.example/#/health/bloodFat"
        }
        "SpO2" -> {
            "https://dl.share.example/#/health/bloodOxygen"
        }
        "Heart" -> {
            "https://dl.share.example/#/health/heart"
        }
        "Sleep" -> {
            "https://dl.share.example/#/health/sleep"
        }
        "BloodSugar" -> {
            "https://dl.share.example/#/health/bloodSugar"
        }
        "SportRecord" -> {
            "https://dl.share.example/#/health/sport"
        }
        "Temperature" -> {
            "https://dl.share.example/#/health/temperature"
        }
        else -> return null
    } + "?sessionId=" + session + "&familyUserId=" + uid + "&date=" + date
}

val Boolean.int
     get()= if (this){
         1
     }else{
         0
     }

@JvmName("intOf")
fun Boolean.getInt() = int
