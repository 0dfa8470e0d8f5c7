/*
 * Shows and edits the profile of one family member, or of the logged-in user when no id is passed
 * in. doExtra loads the member's basic data and, when the emergency-contact section is enabled,
 * their SOS numbers, then fills the avatar and three fixed three-row lists. A click on a row is
 * routed by its title to an editor: a gender dialog, a ruler, a date picker or another activity
 * whose result returns through a registered launcher. Each accepted edit goes through
 * updateUserInfo, which posts one key and value and then reloads everything with doExtra. An
 * avatar change runs from the image picker to the crop activity, then the upload, then that same
 * update path.
 */
package com.mellabex.health.module.home.mine

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.isVisible
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.rxLifeScope
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.zenlenix.jkit.IntentKit
import com.zenlenix.jkit.LogKit
import com.zenlenix.jkit.StringKit
import com.zenlenix.jkit.TimeKit
import com.zenlenix.jkit.UIKit
import com.zenlenix.jkit.round
import com.kroegerama.imgpicker.BottomSheetImagePicker
import com.kroegerama.imgpicker.ButtonType
import com.mellabex.health.R
import com.mellabex.health.common.CommonActivity
import com.mellabex.health.common.CropImageActivity
import com.mellabex.health.common.DatePickerDialogFragment
import com.mellabex.health.common.EditGenderDialogFragment
import com.mellabex.health.common.FunctionItemAdapter
import com.mellabex.health.common.RulerDialogFragment
import com.mellabex.health.entity.DeviceInfoData
import com.mellabex.health.entity.FunctionItem
import com.mellabex.health.entity.User
import com.mellabex.health.image.ImageKit
import com.mellabex.health.mmkv.UserConfigMMKV
import com.mellabex.health.module.data.perAlertDialog
import com.mellabex.health.module.device.SosNumAdapter
import com.mellabex.health.network.execute
import com.mellabex.health.network.getData
import com.mellabex.health.network.ResultBodyParser
import com.mellabex.health.network.postRequest
import com.mellabex.health.tools.addPaddingItemDecoration
import com.mellabex.health.tools.forString
import com.mellabex.health.tools.newAlertDialog
import com.mellabex.health.tools.showCenterToast
import com.mellabex.health.view.AvatarView
import java.util.Calendar
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import rxhttp.toParser
import rxhttp.wrapper.cahce.CacheMode

class UserInfoActivity : CommonActivity(), BottomSheetImagePicker.OnImagesSelectedListener {

    /**
     * The three row adapters and sosAdapter are created in initUserInfoList, called from
     * initialize; bindEvent and doExtra read them, so initialize must run before either.
     */
    private lateinit var userInfoAdapter1: FunctionItemAdapter
    private lateinit var userInfoAdapter2: FunctionItemAdapter
    private lateinit var userInfoAdapter3: FunctionItemAdapter
    lateinit var sosAdapter: SosNumAdapter

    /**
     * Holds the emergency numbers currently shown; it is rebuilt from the server in doExtra or
     * from the edit screen's result, and is also sent to that screen as the full existing list.
     */
    val sosList = mutableListOf<String>()

    /**
     * Null until the first doExtra succeeds; while null, the weight, height and waist editors do
     * nothing and the gender dialog preselects 1.
     */
    private var relateUser: User? = null

    /**修改昵称*/
    private val nickNameEditLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode != RESULT_OK) return@registerForActivityResult
            // A cancelled screen or a missing "arg1" string sends no update.
            val input = result.data?.getStringExtra("arg1") ?: return@registerForActivityResult
            updateUserInfo("nickName", input)
        }

    /**修改用户名*/
    private val userNameEditLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode != RESULT_OK) return@registerForActivityResult
            val input = result.data?.getStringExtra("arg1") ?: return@registerForActivityResult
            updateUserInfo("userName", input)
        }

    /**用户id，为NULL则查看当前登录的用户*/
    val userId: String? by lazy {
        // Falls back to the logged-in uid, so the screen's "is this me" checks compare this value
        // with UserConfigMMKV.user?.uid; when both are null they compare equal.
        intent.getStringExtra("arg1") ?: UserConfigMMKV.user?.uid
    }

    /**是否是编辑紧急联系人*/
    private val showSos by lazy {
        // Defaults to true, so the SOS section appears unless the caller passes false explicitly.
        intent.getBooleanExtra("arg2", true)
    }

    /**裁切图片后返回的结果*/
    private val cropImageResult =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode != RESULT_OK) return@registerForActivityResult
            val path = result.data?.getStringExtra("arg1") ?: return@registerForActivityResult
            LogKit.d(javaClass.simpleName, "path:$path")
            uploadAvatar(path)
        }

    /**修改邮箱或手机号*/
    private val phoneOrEmailLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode != RESULT_OK) return@registerForActivityResult
            doExtra()
        }

    /**编辑或新增SOS*/
    private val sosEditLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode != RESULT_OK) return@registerForActivityResult
            // A result without the array empties the list rather than keeping the old numbers.
            val sosList = result.data?.getStringArrayExtra("arg1") ?: arrayOf()
            this.sosList.clear()
            this.sosList.addAll(sosList)
            sosAdapter.setData(this.sosList)
            // The list stays hidden when the section is disabled or the edit left no numbers, e.g.
            // after deleting the last one.
            findViewById<RecyclerView>(R.id.sosContactRecyclerView).isVisible = showSos && sosAdapter.itemCount > 0
        }

    override fun initialize() {
        setAppBarTitle(R.string.relative_data)
        initUserInfoList()
        findViewById<TextView>(R.id.sosListTitle).isVisible = showSos
        findViewById<RecyclerView>(R.id.sosContactRecyclerView).isVisible = showSos
        findViewById<MaterialButton>(R.id.addSosContact).isVisible = showSos
    }

    override fun bindEvent() {
        findViewById<ImageView>(R.id.appBarLeftButton).setOnClickListener {
            onBackPressedSupport()
        }
        findViewById<TextView>(R.id.appBarRightText).setOnClickListener {
            // Asks for confirmation before UnbindFamilyClick handles the removal of this family
            // member.
            newAlertDialog(R.string.confirm_delete_family, UnbindFamilyClick(this))
        }
        findViewById<AvatarView>(R.id.userAvatar).setOnClickListener {
            // Photo selection first needs camera and storage permissions; PhotoPermissionCallback
            // receives the outcome for this activity.
            perAlertDialog(
                arrayOf(
                    Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE
                ), PhotoPermissionCallback(this)
            )
        }
        // All three lists share one dispatcher keyed by the row's title text, not by position or
        // list.
        userInfoAdapter1.onItemClickBlock = { _, pos, _ ->
            onUserInfoItemClick(userInfoAdapter1.getItem(pos).nameStr)
        }
        userInfoAdapter2.onItemClickBlock = { _, pos, _ ->
            onUserInfoItemClick(userInfoAdapter2.getItem(pos).nameStr)
        }
        userInfoAdapter3.onItemClickBlock = { _, pos, _ ->
            onUserInfoItemClick(userInfoAdapter3.getItem(pos).nameStr)
        }
        sosAdapter.onItemClickBlock = { _, pos, _ ->
            editOrAddSos(sosAdapter.getItem(pos))
        }
        // Deletion is confirmed first; DeleteSosClick receives the row position, not the number.
        sosAdapter.onDelete = { pos ->
            // 删除
            newAlertDialog(R.string.confirm_delete_sos_num, DeleteSosClick(this, pos))
        }
        findViewById<MaterialButton>(R.id.addSosContact).setOnClickListener {
            // Caps the list at five numbers: with five already shown, the add screen is not
            // opened.
            if (sosAdapter.itemCount >= 5) {
                showCenterToast(R.string.tip_sos_count_limit)
                return@setOnClickListener
            }
            // An empty initial number tells the edit screen this is a new entry rather than an
            // edit.
            editOrAddSos("")
        }
    }

    override fun doExtra() {
        execute(rxLifeScope, {
            // Both ids are sent; when viewing yourself they are the same uid. A failed network
            // request falls back to cached data.
            val await = getData<User>(
                "/family/getFmBasic",
                hashMapOf("familyUserId" to userId, "mainUserId" to UserConfigMMKV.user?.uid),
                false,
                false,
                CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE
            ).await()
            relateUser = await
            // Viewing your own profile also refreshes the stored logged-in user: its fields are
            // updated in place, written back through the property, and posted to liveUser for
            // observers elsewhere.
            if (userId == UserConfigMMKV.user?.uid) {
                UserConfigMMKV.user?.updateInfo(await)
                UserConfigMMKV.user = UserConfigMMKV.user
                UserConfigMMKV.liveUser.postValue(UserConfigMMKV.user)
            }
            ImageKit.with(this@UserInfoActivity)
                .load(relateUser?.requireAvatar)
                .centerCrop()
                .avatar()
                .into(findViewById<AvatarView>(R.id.userAvatar))
            // Row indexes here must match the order of the rows in userInfoList1 to userInfoList3;
            // reordering those lists without changing these lines puts values in the wrong rows.
            userInfoList1[0].extraInfo = await.fmNickName ?: ""
            userInfoList1[1].extraInfo = await.ageStr
            userInfoList1[2].extraInfo = await.genderStr

            userInfoList2[0].extraInfo = await.phone ?: ""
            // The phone and email values are displayed only on your own profile, matching
            // editPhone and editEmail, which ignore clicks for other members.
            userInfoList2[0].showExtraInfo = userId == UserConfigMMKV.user?.uid
            userInfoList2[1].extraInfo = await.email ?: ""
            userInfoList2[1].showExtraInfo = userId == UserConfigMMKV.user?.uid
            userInfoList2[2].extraInfo = await.userName ?: ""
            userInfoList3[0].extraInfo = toStr(await.weight, forString(R.string.kg))
            userInfoList3[1].extraInfo = toStr(await.height, forString(R.string.cm))
            userInfoList3[2].extraInfo = toStr(await.m62, forString(R.string.cm))
            // Each list has exactly three rows, so all of them are redrawn.
            userInfoAdapter1.notifyItemRangeChanged(0, 3)
            userInfoAdapter2.notifyItemRangeChanged(0, 3)
            userInfoAdapter3.notifyItemRangeChanged(0, 3)
            // With the SOS section disabled the device config is never requested.
            if (!showSos) return@execute
            val config = getData<DeviceInfoData>(
                "/user/config/query", hashMapOf("uid" to userId), false, false,
                CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE
            ).await()
            // An empty or missing sos value hides the list and leaves sosList and the adapter as
            // they were.
            val sos = config.sos ?: ""
            if (sos.isEmpty()) {
                UIKit.gone(findViewById<RecyclerView>(R.id.sosContactRecyclerView))
            } else {
                UIKit.visible(findViewById<RecyclerView>(R.id.sosContactRecyclerView))
                sosList.clear()
                // A single all-digit value is kept whole; otherwise the value is split on commas,
                // trimmed, and only parts that pass the phone check are kept, e.g. " 123 , abc"
                // keeps "123" only if that passes the check.
                if (StringKit.isNumber(sos))
                    sosList.add(sos)
                else
                    sosList.addAll(sos.split(",").map { s -> s.trim() }.filter { s -> StringKit.isPhone(s) })
                sosAdapter.setData(sosList)
            }
        }, null, {
            // The progress dialog brackets the whole load, including the optional config request.
            showProgressDialog(R.string.loading)
        }, {
            dismissProgressDialog()
        })
    }

    /**编辑或添加添加紧急联系人
     * @param initNum 初始号码
     * */
    private fun editOrAddSos(initNum: String) {
        val intent = Intent(this@UserInfoActivity, SosEditActivity::class.java)
        intent.putExtra("arg1", initNum)
        // The screen also receives the member's own phone and uid, along with every existing
        // number in "arg3".
        intent.putExtra("arg2", relateUser?.phone)
        intent.putExtra("arg3", sosList.toTypedArray())
        intent.putExtra("arg4", relateUser?.uid)
        sosEditLauncher.launch(intent)
    }

    /**
     * Row titles come from string resources and are compared against the same resources in
     * onUserInfoItemClick; changing a title resource here without changing the comparison leaves
     * the row without a click action.
     */
    private val userInfoList1 = mutableListOf(
        FunctionItem(0, forString(R.string.nick_name), "", true),
        FunctionItem(0, forString(R.string.age), "", true),
        FunctionItem(0, forString(R.string.gender), "", true)
    )

    private val userInfoList2 = mutableListOf(
        FunctionItem(0, forString(R.string.phone_num), "", true),
        FunctionItem(0, forString(R.string.email), "", true),
        FunctionItem(0, forString(R.string.real_name), "", true)
    )

    private val userInfoList3 = mutableListOf(
        FunctionItem(0, forString(R.string.weight), "", true),
        FunctionItem(0, forString(R.string.height), "", true),
        FunctionItem(0, forString(R.string.m62), "", true)
    )

    /**
     * Titles that match none of the branches are ignored.
     */
    private fun onUserInfoItemClick(title: String) {
        if (title == forString(R.string.nick_name)) editNickName()
        else if (title == forString(R.string.gender)) editGender()
        else if (title == forString(R.string.age)) editAge()
        else if (title == forString(R.string.real_name)) editUserName()
        else if (title == forString(R.string.phone_num)) editPhone()
        else if (title == forString(R.string.email)) editEmail()
        else if (title == forString(R.string.weight)) editWeight()
        else if (title == forString(R.string.height)) editHeight()
        else if (title == forString(R.string.m62)) editWaist()
    }

    /**编辑昵称*/
    private fun editNickName() {
        // Your own profile edits start from your stored nickName; for another member they start
        // from the family nickname shown in the first row.
        val nickName = if (userId == UserConfigMMKV.user?.uid) UserConfigMMKV.user?.nickName else relateUser?.fmNickName
        val intent = Intent(this@UserInfoActivity, UserInfoEditActivity::class.java)
        intent.putExtra("arg1", forString(R.string.edit_nickname))
        intent.putExtra("arg2", forString(R.string.input_nickname_here))
        intent.putExtra("arg3", nickName)
        nickNameEditLauncher.launch(intent)
    }

    /**编辑性别*/
    private fun editGender() {
        // Confirming the dialog sends its value as "sex"; without loaded data it preselects 1.
        val s = EditGenderDialogFragment::class.java.newInstance()
        s.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogFragmentTheme)
        s.defaultSelect = relateUser?.sex ?: 1
        s.onConfirmBlock = {
            updateUserInfo("sex", it)
        }
        s.show(supportFragmentManager, null)
    }

    /**编辑年龄*/
    private fun editAge() {
        val currentTime = Calendar.getInstance()
        // The picker opens at the stored birthday, or at today when none is known; today is also
        // the latest selectable date.
        relateUser?.birthdayTime?.let { currentTime.timeInMillis = it }
        val minimumTime = Calendar.getInstance()
        minimumTime.set(1900, 1, 1)
        val maximumTime = Calendar.getInstance()
        DatePickerDialogFragment.show(supportFragmentManager, currentTime, minimumTime, maximumTime) {
            // The chosen date is sent as "birthday" in yyyy-MM-dd form, e.g. 1985-07-03.
            updateUserInfo("birthday", TimeKit.toPatternString(it, "yyyy-MM-dd"))
        }
    }

    /**编辑用户名*/
    private fun editUserName() {
        val intent = Intent(this@UserInfoActivity, UserInfoEditActivity::class.java)
        intent.putExtra("arg1", forString(R.string.modify_name))
        intent.putExtra("arg2", forString(R.string.input_name_here))
        intent.putExtra("arg3", relateUser?.userName)
        userNameEditLauncher.launch(intent)
    }

    /**编辑联系方式*/
    private fun editPhone() {
        // Phone and email can only be changed for the logged-in user; a click on another member's
        // row does nothing.
        if (userId != UserConfigMMKV.user?.uid) return
        // The prompt asks to bind when no phone is stored and to change it otherwise; either way
        // ChangePhoneOrEmailActivity opens after confirmation and a successful result reloads the
        // page.
        val s = if (UserConfigMMKV.user?.phone.isNullOrEmpty()) R.string.tip_user_info_bind_phone
        else R.string.tip_user_info_change_phone
        newAlertDialog(s, {
            val intent = Intent(this@UserInfoActivity, ChangePhoneOrEmailActivity::class.java)
            // Distinguishes this request from the email one in editEmail, which passes 11101.
            intent.putExtra("arg1", 11100)
            phoneOrEmailLauncher.launch(intent)
        })
    }

    /**编辑邮箱*/
    private fun editEmail() {
        if (userId != UserConfigMMKV.user?.uid) return
        val s = if (UserConfigMMKV.user?.email.isNullOrEmpty()) R.string.tip_user_info_bind_email
        else R.string.tip_user_info_change_email
        newAlertDialog(s, {
            val intent = Intent(this@UserInfoActivity, ChangePhoneOrEmailActivity::class.java)
            intent.putExtra("arg1", 11101)
            phoneOrEmailLauncher.launch(intent)
        })
    }

    /**编辑体重*/
    private fun editWeight() {
        val user = relateUser ?: return
        // The ruler range is widened to include the stored value, e.g. weight 25 gives 25..200 and
        // weight 250 gives 30..250.
        val minimumValue = min(30F, user.weight.toFloat())
        val maximumValue = max(200F, user.weight.toFloat())
        RulerDialogFragment.show(
            supportFragmentManager, forString(R.string.weight), forString(R.string.kilogram),
            minimumValue, maximumValue, user.weight.toFloat()
        ) {
            updateUserInfo("weight", it.toDouble())
        }
    }

    /**编辑身高*/
    private fun editHeight() {
        val user = relateUser ?: return
        // Same widening as weight: height 90 gives 90..250 and height 260 gives 100..260.
        val minimumValue = min(100F, user.height.toFloat())
        val maximumValue = max(250F, user.height.toFloat())
        RulerDialogFragment.show(
            supportFragmentManager, forString(R.string.height), forString(R.string.cm),
            minimumValue, maximumValue, user.height.toFloat()
        ) {
            updateUserInfo("height", it.toDouble())
        }
    }

    /**编辑腰围*/
    private fun editWaist() {
        val user = relateUser ?: return
        // The waist value is stored under the key "m62"; waist 20 gives a ruler of 20..300.
        val minimumValue = min(30F, user.m62.toFloat())
        val maximumValue = max(300F, user.m62.toFloat())
        RulerDialogFragment.show(
            supportFragmentManager, forString(R.string.waist), forString(R.string.cm),
            minimumValue, maximumValue, user.m62.toFloat()
        ) {
            updateUserInfo("m62", it.toDouble())
        }
    }

    /**更新用户信息
     * @param key 更新的字段key
     * @param value 更新后的值
     * */
    private fun updateUserInfo(key: String, value: Any?) {
        // Each call posts only the changed key next to the two ids; a successful post reloads all
        // data through doExtra, so the lists show the server's values rather than the local input.
        execute(rxLifeScope, {
            postRequest(
                "/family/updateFmBasic",
                hashMapOf("familyUserId" to userId, "mainUserId" to UserConfigMMKV.user?.uid, key to value),
                false,
                false,
                CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE
            ).toParser(object : ResultBodyParser<Any?>() {}).await()
            doExtra()
            showCenterToast(R.string.modify_success)
        }, null, {
            showProgressDialog(R.string.loading)
        }, {
            dismissProgressDialog()
        })
    }

    /**初始化用户信息列表*/
    private fun initUserInfoList() {
        userInfoAdapter1 = FunctionItemAdapter(this)
        userInfoAdapter2 = FunctionItemAdapter(this)
        userInfoAdapter3 = FunctionItemAdapter(this)
        sosAdapter = SosNumAdapter(this)
        findViewById<RecyclerView>(R.id.userInfo1RecyclerView).adapter = userInfoAdapter1
        findViewById<RecyclerView>(R.id.userInfo2RecyclerView).adapter = userInfoAdapter2
        findViewById<RecyclerView>(R.id.userInfo3RecyclerView).adapter = userInfoAdapter3
        findViewById<RecyclerView>(R.id.sosContactRecyclerView).adapter = sosAdapter
        findViewById<RecyclerView>(R.id.userInfo1RecyclerView).addPaddingItemDecoration()
        findViewById<RecyclerView>(R.id.userInfo2RecyclerView).addPaddingItemDecoration()
        findViewById<RecyclerView>(R.id.userInfo3RecyclerView).addPaddingItemDecoration()
        findViewById<RecyclerView>(R.id.sosContactRecyclerView).addPaddingItemDecoration()
        // The adapters are given the same list objects that doExtra later changes in place, which
        // is why doExtra only needs notifyItemRangeChanged.
        userInfoAdapter1.setData(userInfoList1)
        userInfoAdapter2.setData(userInfoList2)
        userInfoAdapter3.setData(userInfoList3)
    }

    /**
     * Null, zero and negative values show as an empty string instead of "0kg"; otherwise the value
     * is rounded with round(1) and the unit appended.
     */
    private fun toStr(value: Double?, unit: String) =
        if (value == null || value <= 0.0) "" else "${value.round(1)}$unit"

    // ----------------------------------图片上传操作 --------------------------------

    override fun onImagesSelected(uris: List<Uri>, tag: String?) {
        // Only the first selected image is cropped; any others are ignored.
        if (uris.isEmpty()) return
        Intent(this, CropImageActivity::class.java).apply {
            data = uris[0]
        }.also {
            cropImageResult.launch(it)
        }
    }

    /**上传头像到OSS服务器*/
    private fun uploadAvatar(path: String) {
        // Without a logged-in user the upload is skipped silently, even when viewing another
        // member.
        val localUser = UserConfigMMKV.user ?: return
        execute(rxLifeScope, {
            // The upload runs on the IO dispatcher; a null or empty result counts as a failed
            // upload and no update is sent.
            val s = withContext(Dispatchers.IO) {
                UploadAvatarKey(localUser, path, this@UserInfoActivity)()
            }
            if (s.isNullOrEmpty()) {
                showCenterToast(R.string.upload_failed)
                return@execute
            }
            // The uploaded key is turned into an avatar URL and saved through the normal update
            // path, which also reloads the page.
            updateUserInfo("avatar", "https://storage.example/$s")
        }, null, {
            showProgressDialog(R.string.uploading)
        }, {
            dismissProgressDialog()
        })
    }

    fun selectPhoto() {
        // Opens a bottom-sheet picker with camera and gallery tiles; the file provider authority
        // is derived from the package name, and selections arrive in onImagesSelected.
        BottomSheetImagePicker.Builder(
            "$packageName.fileProvider"
        ).cameraButton(
            ButtonType.Tile
        ).galleryButton(
            ButtonType.Tile
        ).columnSize(
            R.dimen.columnSize
        ).singleSelectTitle(
            R.string.choose_photo
        ).emptyText(
            R.string.no_content_yet
        ).loadingText(
            R.string.loading
        ).show(supportFragmentManager)
    }

    fun onShowRationale() {
        // The rationale dialog sends the user to the app's settings page to grant the camera
        // permission there.
        newAlertDialog(R.string.need_camera_permission, {
            IntentKit.toAppSettingPage(this@UserInfoActivity)
        })
    }

    fun onPermissionDenied() {
        showCenterToast(R.string.lack_of_needed_permission)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // After the standard handling, the request code and results are passed on to a
        // two-argument overload.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // NOTE: delegate the permission handling to generated function
        onRequestPermissionsResult(requestCode, grantResults)
    }

    override fun setViewLayout(): Int = R.layout.activity_user_info
}
