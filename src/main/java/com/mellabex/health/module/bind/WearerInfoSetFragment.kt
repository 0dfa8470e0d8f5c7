/*
 * Runs the wearer-details step of binding a watch: it shows a nine-row form, fills it from the
 * server, edits each row through a dialog, keeps a list of SOS numbers and sends the bind request.
 * The rows live in basicWearerInfo and are read and written by fixed index (0 name, 1 age, 2
 * gender, 3 phone, 4 auth code, 5 height, 6 weight, 7 m62, 8 risk_his) in several methods.
 * relateUser, birthday and sosList hold the loaded values that later edits and connectWatch read.
 * initialize must create both lateinit adapters before bindEvent attaches listeners to them.
 * doExtra then loads basic info, disease history and SOS numbers one after another in one
 * coroutine.
 */
package com.mellabex.health.module.bind

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.text.InputType
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.rxLifeScope
import com.zenlenix.jkit.SecurityKit
import com.zenlenix.jkit.StringKit
import com.zenlenix.jkit.UIKit
import com.zenlenix.jkit.adapter.BaseRecyclerAdapter
import com.zenlenix.jkit.adapter.ListAdapter
import com.zenlenix.jkit.round
import com.mellabex.health.R
import com.mellabex.health.common.CommonFragment
import com.mellabex.health.constants.Constants
import com.mellabex.health.common.DatePickerDialogFragment
import com.mellabex.health.common.EditGenderDialogFragment
import com.mellabex.health.common.RulerDialogFragment
import com.mellabex.health.entity.DeviceInfoData
import com.mellabex.health.entity.Diseases
import com.mellabex.health.entity.PlatformSupportDevice
import com.mellabex.health.entity.RiskHistory
import com.mellabex.health.entity.User
import com.mellabex.health.entity.WearerInfoItem
import com.mellabex.health.image.ImageKit
import com.mellabex.health.mmkv.UserConfigMMKV
import com.mellabex.health.module.device.SosNumAdapter
import com.mellabex.health.module.device.UserWatchDetailFragment
import com.mellabex.health.module.healthDoc.HealthDocumentActivity
import com.mellabex.health.network.execute
import com.mellabex.health.network.getData
import com.mellabex.health.network.getRequest
import com.mellabex.health.network.postForData
import com.mellabex.health.network.postForResult
import com.mellabex.health.network.toResultData
import com.mellabex.health.tools.addPaddingItemDecoration
import com.mellabex.health.tools.forColor
import com.mellabex.health.tools.forString
import com.mellabex.health.tools.isRunning
import com.mellabex.health.tools.newAlertDialog
import com.mellabex.health.tools.newInputDialog
import com.mellabex.health.tools.safeCancel
import com.mellabex.health.tools.showCenterToast
import com.mellabex.health.tools.changeTimeToStamp
import com.mellabex.health.network.HttpKit
import kotlinx.android.synthetic.main.fragment_wearer_info_set.*
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import rxhttp.toParser
import rxhttp.tryAwait
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class WearerInfoSetFragment : CommonFragment() {
    /**
     * Picks the editor by the row's title resource, but the guard above depends on position. Each
     * branch passes the item, this fragment and the position to a callback object that receives
     * the chosen value.
     */
    private fun editWearerInfoItem(position: Int) {
        val item = wearerInfoAdapter.getItem(position)
        // the wearer's own phone number cannot be edited; with none on record the row takes one
        if (position == 3 && !relateUser?.phone.isNullOrEmpty() && item.content == relateUser?.phone) {
            return
        }

        when (item.title) {
            R.string.age -> {
                // The stored birthday is parsed as "yyyy-MM-dd". If there is no birthday or no
                // parsed value, the fallback is this fresh Calendar's own timeInMillis, which is
                // the current time.
                val startDate = Calendar.getInstance().apply {
                    timeInMillis = relateUser?.birthday?.changeTimeToStamp("yyyy-MM-dd")?:timeInMillis
                }
                // The range runs from a date in 1900 up to a Calendar created now, and both are
                // passed as bounds to the picker.
                val restrictedStartCompared = Calendar.getInstance()
                restrictedStartCompared.set(1900,1,1)
                val restrictedEndCompared = Calendar.getInstance()
                DatePickerDialogFragment.show(parentFragmentManager,startDate,restrictedStartCompared,restrictedEndCompared,
                    onSelectedBlock = EditWearerInfoItemBirthday(item, this, position))
            }
            R.string.gender -> {
                EditGenderDialogFragment().apply {
                    setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogFragmentTheme)
                    // With no user loaded yet, or no stored sex, the gender dialog starts at 0.
                    defaultSelect = relateUser?.sex?:0
                    onConfirmBlock = EditWearerInfoItemGender(item, this@WearerInfoSetFragment, position)
                }.show(parentFragmentManager,null)
            }
            R.string.height -> {
                // Elvis binds tighter than <=, so a null user or null height becomes 0.0 and
                // selects the default. A height of 0.0 opens the ruler at 165, and a height of
                // 172.5 opens it at 172.5, within 100 to 250.
                showRuler(
                    item,
                    position,
                    100f,250f,
                    if (relateUser?.height?:0.0<=0.0) 165f else relateUser?.height?.toFloat()?:165f
                )
            }
            R.string.m62 -> {
                // Same fallback rule as height: range 30 to 300, default 70 when m62 is missing or
                // not positive.
                showRuler(
                    item,
                    position,
                    30f,300f,
                    if (relateUser?.m62?:0.0<=0.0) 70f else relateUser?.m62?.toFloat()?:70f
                )
            }
            R.string.risk_his -> {
                // The health document screen gets the wearer id as arg1 and 0 as arg2. Its reply
                // is handled by riskEditLauncher.
                val intent = Intent(aty,HealthDocumentActivity::class.java).apply {
                    putExtra("arg1",aty.userId)
                    putExtra("arg2",0)
                }
                riskEditLauncher.launch(intent)
            }
            R.string.weight -> {
                // Range 30 to 200, default 60 when weight is missing or not positive.
                showRuler(
                    item,
                    position,
                    30f,200f,
                    if (relateUser?.weight?:0.0<=0.0) 60f else relateUser?.weight?.toFloat()?:60f
                )
            }
            else ->{
                // Name, phone and auth code fall through to a text dialog that uses the row's own
                // title, hint and input type.
                newInputDialog(
                    item.title,
                    item.hint,
                    EditWearerInfoItemText(item, this, position),
                    inputType = item.inputType)
            }
        }
    }

    /**
     * Turns the row's title and unit resources into strings for the ruler. The
     * EditWearerInfoItemRuler callback receives the selected value for this row.
     */
    private fun showRuler(item: WearerInfoItem, position: Int,from: Float,to: Float,default: Float) {
        RulerDialogFragment.show(parentFragmentManager, forString(item.title),
            forString(item.unit),
            from, to,
            default, onSelectedBlock = EditWearerInfoItemRuler(item, this, position))
    }

    /**
     * Casts the host on first use, so that first access must come after the fragment is attached
     * to a BindWatchActivity, or the cast throws.
     */
    val aty by lazy {
        supportActivity as BindWatchActivity
    }
    /**
     * Stays null until the first request in doExtra returns. Until then the editors and the
     * adapter use their defaults.
     */
    var relateUser: User? = null
    override fun setViewLayout(): Int = R.layout.fragment_wearer_info_set
    /**
     * Holds the countdown job so that a second tap while it runs is ignored.
     */
    private var sendAuthCodeJob: Job? = null

    // 请求成功后把 content 设置进 数据中
    private val riskEditLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // A cancelled screen or an empty reply leaves the risk row unchanged.
        if (it.resultCode != Activity.RESULT_OK) return@registerForActivityResult
        val result = it.data?.getStringExtra("arg1")
        if (result.isNullOrEmpty()) return@registerForActivityResult
        // Index 8 is the risk_his row. The returned text is stored as it is, without the
        // six-character cut that doExtra applies.
        basicWearerInfo[8].content = result
        wearerInfoAdapter.notifyItemChanged(8)
    }


    override fun initialize() {
        setAppBarTitle(R.string.complete_wearer_info)
        // The adapters are created here, and bindEvent reads both lateinit fields, so this must
        // run first.
        wearerInfoAdapter = WearerInfoAdapter(supportActivity)
        wearerInfoRecyclerView.adapter = wearerInfoAdapter
        wearerInfoRecyclerView.addPaddingItemDecoration()
        wearerInfoAdapter.setData(basicWearerInfo)

        sosNumAdapter = SosNumAdapter(supportActivity)
        sosContactRecyclerView.adapter = sosNumAdapter
        sosContactRecyclerView.addPaddingItemDecoration()
    }

    override fun bindEvent() {
        appBarLeftButton.setOnClickListener { supportActivity.onBackPressedSupport() }
        watchInfoLayout.setOnClickListener {
            start(UserWatchDetailFragment())
        }
        // When the adapter invokes getAuthCode, the SMS request and countdown start.
        wearerInfoAdapter.getAuthCode = {
            startSendAuthCodeJob()
        }
        wearerInfoAdapter.setOnItemClickBlock{  view: View, position: Int, l: Long ->
            editWearerInfoItem(position)
        }

        // Deleting asks for confirmation first. SosDeleteAction gets the tapped index.
        sosNumAdapter.onDelete = { index: Int ->
            newAlertDialog(
                R.string.confirm_delete_sos_num,
                SosDeleteAction(this, index))
        }

        // Tapping a number opens a phone-type input prefilled with that number.
        // SosPhoneInputHandler gets its position, so the new value replaces it.
        sosNumAdapter.setOnItemClickBlock{  view: View, position: Int, l: Long ->
            val sosNum = sosNumAdapter.getItem(position)
            newInputDialog(
                R.string.sos_num,
                R.string.plz_input_phone_num,
                SosPhoneInputHandler(this, position),
                defContent = sosNum,
                inputType = InputType.TYPE_CLASS_PHONE)
        }

        addSosContact.setOnClickListener {
            // With five or more numbers a toast is shown instead of the dialog.
            if(sosNumAdapter.itemCount>=5){
                showCenterToast(R.string.tip_sos_count_limit)
                return@setOnClickListener
            }
            newInputDialog(
                R.string.sos_num,
                R.string.plz_input_phone_num,
                SosNewContactInputHandler(this),
                inputType = InputType.TYPE_CLASS_PHONE
                )
        }

        sureBind.setOnClickListener {
            // Runs DeviceBindAction as the request body, with no error block and progress shown
            // while it runs.
            execute(rxLifeScope, DeviceBindAction(this), null, DeviceBindShowProgress(this), DeviceBindHideProgress(this))
        }


    }

    override fun doExtra() {
        // The device header is filled only when the activity has model info; otherwise those views
        // keep their layout content.
        aty.modelInfo?.run {
            watchName.text = this.deviceName
            watchBasicInfo.text = "${forString(R.string.device_num)}：${aty.imei}"
            ImageKit.with(this@WearerInfoSetFragment).load(picturePath).centerCrop().into(watchImg)
        }

        // The three requests run in order inside one coroutine under a loading dialog, and each
        // result fills its part of the form.
        execute(
            rxLifeScope,
            {
                // The wearer is looked up by the family user id together with the signed-in main
                // user's uid.
                val user = getData<User>("/family/getFmBasic", hashMapOf<String, Any?>().apply {
                    put("familyUserId",aty.userId)
                    put("mainUserId",UserConfigMMKV.user?.uid)
                }).apply {
                    relateUser = this
                    // The bind request sends the stored birthday unless the picker sets another.
                    this@WearerInfoSetFragment.birthday = this.birthday ?: ""
                }
                // tryAwait gives null when this request fails, and the code below turns null into
                // an empty risk row instead of stopping the load.
                val disease = getRequest("/health/archives/disease/history", hashMapOf<String, Any?>().apply {
                    put("type", 0)
                    put("familyUserId",aty.userId)
                    put("mainUserId",UserConfigMMKV.user?.uid)
                }).toParser(RiskHistoryDataParser()).tryAwait()

                // 设置用户信息
                var diseaseStr = (disease?.riskList?: emptyList<Diseases>()).mapNotNull { it.disease }.joinToString(" ")
                // Row 4, the auth code, is never filled from the server, so it always has to be
                // typed.
                basicWearerInfo[0].content =user.userName ?: ""
                // Zero or negative values leave a row empty so its hint shows, and
                // checkInputContent will then require the value. An age of 0 gives "" and an age
                // of 34 gives "34".
                basicWearerInfo[1].content = if (user.age > 0) "${user.age}" else ""
                basicWearerInfo[2].content = user.genderStr
                basicWearerInfo[3].content = user.phone ?: ""
                basicWearerInfo[5].content = if (user.height > 0.0) "${user.height.round(1)}" else ""
                basicWearerInfo[6].content =  if (user.weight > 0.0) "${user.weight.round(1)}" else ""
                basicWearerInfo[7].content = if (user.m62 > 0.0) "${user.m62.round(1)}" else ""
                // Cuts long text to six characters plus an ellipsis: "diabetes asthma" becomes
                // "diabet…", while "flu" stays as it is.
                diseaseStr = if(diseaseStr.length>6) diseaseStr.substring(0,6)+"…" else diseaseStr
                basicWearerInfo[8].content = diseaseStr

                // Redraws every row, because most of them changed at once.
                wearerInfoAdapter.notifyItemRangeChanged(0,wearerInfoAdapter.itemCount)

                // 设置sos
                val sos = getData<DeviceInfoData>("/user/config/query", hashMapOf("uid" to aty.userId)).run {
                    sos?:""
                }
                // When the string is empty the list is only hidden, and sosList keeps whatever it
                // held before.
                if (sos.isEmpty()){
                    UIKit.gone(sosContactRecyclerView)
                }else{
                    UIKit.visible(sosContactRecyclerView)
                    sosList.clear()
                    // A string that StringKit.isNumber accepts is one number. Otherwise it is
                    // split on commas and trimmed, so "110, 120" gives ["110", "120"].
                    if (StringKit.isNumber(sos)){
                        sosList.add(sos)
                    }else{
                        sosList.addAll(sos.split(",").map { it.trim() })
                    }
                    sosNumAdapter.setData(sosList)
                }
            }, null, {
                showProgressDialog(R.string.loading)
            }, { dismissProgressDialog() })
    }


    /**
     * Empty until doExtra copies the stored birthday. connectWatch sends it as "birthday".
     */
    var birthday = ""
    /**
     * Filled from the server's SOS string and sent unchanged as "sosLists" by connectWatch.
     */
    val sosList = mutableListOf<String>()

    lateinit var sosNumAdapter: SosNumAdapter
    lateinit var wearerInfoAdapter: WearerInfoAdapter
    /**
     * The order of these rows is relied on by index. Position 3 is checked in editWearerInfoItem,
     * 8 in riskEditLauncher, 4 in the countdown, and the last row in the adapter. Moving a row
     * means updating every one of these.
     */
    private val basicWearerInfo = mutableListOf(
        WearerInfoItem(
            R.string.name,
            R.string.plz_input_name
        ),
        WearerInfoItem(
            R.string.age,
            R.string.plz_input_age,
            R.string.age_unit,
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED
        ),
        WearerInfoItem(
            R.string.gender,
            R.string.plz_input_gender,
            endIcon = R.drawable.ic_arrow_right
        ),
        WearerInfoItem(
            R.string.phone_num,
            R.string.plz_input_phone_num,
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED
        ),
        WearerInfoItem(
            R.string.auth_code,
            R.string.plz_input_auth_code,
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED
        ),
        WearerInfoItem(
            R.string.height,
            R.string.plz_input_height,
            R.string.cm,
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        ),
        WearerInfoItem(
            R.string.weight,
            R.string.plz_input_weight,
            R.string.kg,
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        ),
        WearerInfoItem(
            R.string.m62,
            R.string.plz_input_m62,
            R.string.cm,
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        ),
        WearerInfoItem(
            R.string.risk_his,
            R.string.plz_input_risk_his,
            endIcon = R.drawable.ic_arrow_right
        ),
    )




    /**
     * Checks rows 0 to 7 in order, and the first empty one shows its own hint as a toast and
     * returns false. Row 8 is optional.
     */
    internal fun checkInputContent(): Boolean {
        val str = when {
            basicWearerInfo[0].content.isEmpty() -> R.string.plz_input_name
            basicWearerInfo[1].content.isEmpty() -> R.string.plz_input_age
            basicWearerInfo[2].content.isEmpty() -> R.string.plz_input_gender
            basicWearerInfo[3].content.isEmpty() -> R.string.plz_input_phone_num
            basicWearerInfo[4].content.isEmpty() -> R.string.plz_input_auth_code
            basicWearerInfo[5].content.isEmpty() -> R.string.plz_input_height
            basicWearerInfo[6].content.isEmpty() -> R.string.plz_input_weight
            basicWearerInfo[7].content.isEmpty() -> R.string.plz_input_m62
            else -> 0
        }
        if (str!=0){
            showCenterToast(str)
            return  false
        }

        // When the server already has a phone for the wearer, the field must match it exactly. A
        // stored "A" with "B" typed gives a toast and false.
        relateUser?.phone?.run {
            if(length>0 && basicWearerInfo[3].content != this){
                showCenterToast(R.string.plz_input_user_phone_num)
                return false
            }
        }
        return true
    }


    /** 更细或添加 sos */
    fun editOrAddSosContact(sosNum:String,index:Int) {
        // Wraps saveSosContact in a lifecycle-bound coroutine with a loading dialog.
        execute(
            rxLifeScope,
            {
                // Any index at or past the end appends. The five-contact limit is checked only by
                // the add button.
                saveSosContact(sosNum, index)
            }, null, {
                showProgressDialog(R.string.loading)
            }, {
                dismissProgressDialog()
            })
    }

    /** 绑定手表 */
    internal suspend fun connectWatch(deviceInfo: PlatformSupportDevice): Boolean {
        // Fields are taken from the form by title, not by index, and the call counts as bound only
        // when the response code equals Constants.Network.SUCCESS.
        return postForResult<Any>("/family/bindDeviceForFamily", hashMapOf<String, Any?>().apply {
            put("protocolMode", deviceInfo.protocolMode)
            // The device alias is used when present; otherwise the plain alias is sent.
            put("alias", deviceInfo.deviceAlias ?: deviceInfo.alias)
            put("product", deviceInfo.product)
            put("type", deviceInfo.type)
            put("country", HttpKit.currentCountry)
            put("lang", HttpKit.currentLanguage)
            put("name", deviceInfo.name)
            put("imei", deviceInfo.imei)
            put("deviceDuid", deviceInfo.deviceDuid)
            put("uid", aty.userId)
            // The uuid is the MD5 of the IMEI, or null when there is no IMEI.
            put("uuid", deviceInfo.imei?.let { SecurityKit.toMD5(it) })
            put("serverFlag", 2)
            put("birthday", birthday)
            // Always sends an empty disease list, whatever the risk_his row shows.
            put("diseases", listOf<Diseases>())
            put("familyUserId",aty.userId)
            put("height",basicWearerInfo.find { it.title == R.string.height }?.content)
            put("weight",basicWearerInfo.find { it.title == R.string.weight }?.content)
            put("m62",basicWearerInfo.find { it.title == R.string.m62 }?.content)
            put("mainUserId",UserConfigMMKV.user?.uid)
            put("phone",basicWearerInfo.find { it.title == R.string.phone_num }?.content)
            put("phoneCode",basicWearerInfo.find { it.title == R.string.auth_code }?.content)
            // The localized female label maps to 0, as in the rest of the app; every other value sends 1.
            put("sex",if (basicWearerInfo.find { it.title == R.string.gender }?.content == forString(R.string.female)) 0 else 1)
            put("userName",basicWearerInfo.find { it.title == R.string.name }?.content)
            put("sosLists",sosList)
            put("factory",deviceInfo.scheme)
        }).code == Constants.Network.SUCCESS
    }

    /**
     * Inner, so the binding code can read relateUser from the fragment.
     */
    inner class WearerInfoAdapter(context: Context) : ListAdapter<WearerInfoItem>(
        context, null
    ){
        override fun fillContent(holder: BaseRecyclerAdapter.Holder, position: Int, entity: WearerInfoItem) {
            // The last row, risk_his, keeps a plain title. Every other row gets a red "*" in
            // front.
            if (position == itemCount-1){
                holder.containerView.findViewById<TextView>(R.id.title).setText(entity.title)
            }else{
                holder.containerView.findViewById<TextView>(R.id.title).apply {
                    val spanBuilder = SpannableStringBuilder()
                    val span = ForegroundColorSpan(forColor(R.color.label_error))
                    spanBuilder.apply {
                        val startTag = length
                        append("*")
                        // The span covers only the single asterisk, from its start to the current
                        // length, so the title text appended after it keeps the default color.
                        setSpan(span, startTag, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)

                        append(forString(entity.title))
                    }
                    setText(SpannedString(spanBuilder))
                }
            }

            holder.containerView.findViewById<TextView>(R.id.content).setHint(entity.hint)
            if (entity.content.isNotEmpty()){
                // Numeric text that contains a dot is shown rounded to one place, and whole
                // numbers and plain text are shown as they are.
                if (StringKit.isNumber(entity.content) && entity.content.contains(".")){
                    holder.containerView.findViewById<TextView>(R.id.content).text = entity.content.toFloat().round(1)
                }else{
                    holder.containerView.findViewById<TextView>(R.id.content).text = entity.content
                }

            }
            // Any row whose content equals the stored phone is dimmed to half alpha, to match the
            // edit guard for that number.
            if(!relateUser?.phone.isNullOrEmpty()){
                holder.containerView.findViewById<TextView>(R.id.content).alpha =
                    if(relateUser?.phone == entity.content) 0.5f else 1f
            }

            holder.containerView.findViewById<View>(R.id.contentUnit).run {
                // The unit shows only on rows that have a unit resource: age, height, weight and
                // m62.
                visibility = if (entity.unit > 0) View.VISIBLE else View.GONE
                if (entity.unit>0) holder.containerView.findViewById<TextView>(R.id.contentUnit).setText(entity.unit)
            }
            holder.containerView.findViewById<View>(R.id.endIcon).run {
                // The arrow appears only on rows that have an end icon, which are gender and
                // risk_his.
                visibility = if (entity.endIcon > 0) View.VISIBLE else View.GONE
            }

            holder.containerView.findViewById<View>(R.id.getContentAuthCode).run {
                // The get-code button is visible only on the auth-code row. The listener below is
                // attached on every row anyway.
                visibility = if (entity.title == R.string.auth_code) View.VISIBLE else View.GONE
            }

            holder.containerView.findViewById<View>(R.id.getContentAuthCode).setOnClickListener(AuthCodeClickListener(this))
        }

        override fun setViewLayout(type: Int): Int {
            return R.layout.item_rv_wearer_info
        }

        /**
         * Assigned in bindEvent. It stays null until then.
         */
        var getAuthCode: (() -> Unit)? = null


    }

    /*--------------------------------------发送验证码 start*/
    private fun startSendAuthCodeJob(){
        // The code goes to the phone typed in row 3, so that row must not be empty.
        if (basicWearerInfo[3].content.isEmpty()){
            showCenterToast(R.string.plz_input_phone_num)
            return
        }
        if (sendAuthCodeJob?.isRunning() == true){
            return
        }
        // A running job has already returned above, so this only clears a job that has finished or
        // was cancelled.
        safeCancel(sendAuthCodeJob)

        sendAuthCodeJob = execute(rxLifeScope, {
            val result = postForData<Boolean>("/family/sendSmsCode/bind", hashMapOf<String, Any?>().apply {
                put("phone",basicWearerInfo[3].content)
                put("userId",aty.userId)
            })
            // The progress dialog is closed as soon as the reply arrives, so it does not cover the
            // countdown. The end block closes it again.
            dismissProgressDialog()
            if(!result){
                showCenterToast(R.string.operate_failure)
                return@execute
            }
            showCenterToast(R.string.tip_auth_code_send_success)

            // The auth-code row is looked up by adapter position each second; while it is not
            // attached the step shows nothing.
            val codeView = { wearerInfoRecyclerView.findViewHolderForAdapterPosition(4)?.itemView?.findViewById<TextView>(R.id.getContentAuthCode) }
            // index 0 shows "60s" and index 59 shows "1s", each followed by the count-down text.
            // After about sixty seconds the label returns to its normal text.
            repeat(60){index->
                codeView()?.text = "${60-index}s"+ forString(R.string.auth_code_get_count_down)
                delay(1000L)
            }
            codeView()?.setText(R.string.get_auth_code)
        }, null, {
            showProgressDialog(R.string.operating)
        }, {
            dismissProgressDialog()
        })
    }
}
