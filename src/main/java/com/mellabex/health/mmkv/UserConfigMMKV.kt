/*
 * Keeps the signed-in user's profile and the id of the family member being viewed in the user MMKV
 * store, and mirrors each change into LiveData for observers. The user is parsed from stored JSON
 * on first read and then served from memory; assigning it writes the JSON back and posts to
 * liveUser. The selected member id is saved and posted through currentFamilyId, and
 * getCurrentFamily matches it against the list that loadFamilyList fetches. loadFamilyList sends
 * the user's uid as mainUserId, so it expects the user to be known first.
 */
package com.mellabex.health.mmkv

import androidx.lifecycle.MutableLiveData
import com.zenlenix.jkit.JsonKit
import com.zenlenix.jkit.LogKit
import com.mellabex.health.common.CommonApp
import com.mellabex.health.common.GlobalVar
import com.mellabex.health.entity.BloodSugar
import com.mellabex.health.entity.RelativeX
import com.mellabex.health.entity.User
import com.mellabex.health.network.ResultBodyArrayParser
import com.mellabex.health.network.ResultBodyParser
import com.mellabex.health.network.SessionExpiredException
import com.mellabex.health.network.getRequest
import com.mellabex.health.network.postRequest
import kotlinx.coroutines.coroutineScope
import rxhttp.RxHttpPlugins
import rxhttp.async
import rxhttp.toParser
import rxhttp.tryAwait
import rxhttp.wrapper.cahce.CacheMode

object UserConfigMMKV {

    private const val USER_INFO_JSON = "user_info_json"
    private const val SELECTED_MEMBER_ID = "selected_member_user_id"

    var targetFlagSet by boolean(GlobalVar.obtain().userMMKV, "has_set_target_flag", false)

    private var userInfo by string(GlobalVar.obtain().userMMKV, USER_INFO_JSON)


    /**
     * The getter gets its own JVM name because the default name would clash with the explicit
     * getSelectedFamilyId function below.
     */
    @get:JvmName("selectedFamilyIdValue")
    var selectedFamilyId by string(GlobalVar.obtain().userMMKV, SELECTED_MEMBER_ID)
        private set

    fun getSelectedFamilyId(): String? = selectedFamilyId

    /**
     * 血糖评测
     */
    var bsEvaluateUserMap by string(GlobalVar.obtain().userMMKV, "bs_evaluate_user_flag")

    /**
     * 体脂评测
     */
    var weightEvaluateUserMap by string(GlobalVar.obtain().userMMKV, "weight_evaluate_user_flag")

    /**
     * 血脂
     */
    var bloodFatsEvaluateUserMap by string(GlobalVar.obtain().userMMKV, "blood_fats_evaluate_user_flag")

    /**
     * 当前用户数据
     */
    var user: User? = null
        /**
         * The field is null on first read or after clearing. With no stored JSON it returns null
         * without posting. A parse failure posts null and leaves the field null, so the next read
         * tries to parse again.
         */
        @JvmName("userValue") get() {
            return if (field == null) {
                try {
                    val userInfo = userInfo ?: return null

                    field = JsonKit.getInstance().fromJson(userInfo, User::class.java)
                    liveUser.postValue(field)
                    field
                } catch (e: Exception) {
                    liveUser.postValue(null)
                    null
                }
            } else {
                field
            }
        }
        /**
         * The JSON is written before the field is set, and a null user removes the stored copy.
         * postValue lets this be called off the main thread.
         */
        @JvmName("assignUser") set(value) {
            userInfo = if (value != null) JsonKit.parseToJson(value) else null
            liveUser.postValue(value)
            field = value
        }

    fun getUser(): User? = user

    fun setUser(value: User?) {
        user = value
    }

    val liveUser: MutableLiveData<User> = MutableLiveData()
    val liveSelectedFamilyId = MutableLiveData<String>()

    /**
     * 当前正在看谁的数据
     */
    var currentFamilyId: String?
        get() = selectedFamilyId
        /**
         * Changing the viewed member has to go through here, because selectedFamilyId's setter is
         * private; this keeps the stored id and liveSelectedFamilyId in step.
         */
        @JvmName("assignCurrentFamilyId") set(familyUserId) {
            selectedFamilyId = familyUserId
            liveSelectedFamilyId.postValue(familyUserId)
        }

    fun setCurrentFamilyId(familyUserId: String) {
        currentFamilyId = familyUserId
    }

    fun getCurrentFamily(): RelativeX? {
        val familyList = liveFamilyList.value ?: return null
        return familyList.firstOrNull { it.familyUserId == selectedFamilyId }
    }

    /**
     * 当前是不是在看自己的数据
     */
    val isShowingMyInfo: Boolean
        get() = user?.uid != null && user?.uid == selectedFamilyId

    /**
     * 重置用户信息
     */
    suspend fun clearUserInfo() {
        // Setting user to null first clears its JSON and posts null to liveUser. clearAll then
        // wipes every other key, including the selected member id, but liveSelectedFamilyId is not
        // posted again.
        user = null
        GlobalVar.obtain().userMMKV.clearAll()
    }


    /**
     * 通知服务端切换查看的家庭成员
     */
    suspend fun sendSwitchUserMessage(uid: String) {
        try {
            // With no signed-in user nothing is sent. Any request error is printed and swallowed,
            // so callers never see a failure.
            val mainUserId = user?.uid ?: return
            val map = hashMapOf<String, Any>()
            map["mainUserId"] = mainUserId
            map["familyUserId"] = uid
            postRequest("/family/careNotify", map, false, false, CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE)
                    .toParser(object : ResultBodyParser<Any>() {}).await()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @get:JvmName("liveFamilyListValue")
    val liveFamilyList = MutableLiveData<List<RelativeX>>()

    fun getLiveFamilyList() = liveFamilyList

    /**
     * Blood-sugar module data of the selected member; its list gates the blood-sugar record list.
     */
    val moduleData1Bs = MutableLiveData<BsModuleCache>()

    /**
     * 拉取家庭成员列表，有变化时才更新
     */
    suspend fun loadFamilyList() {
        coroutineScope {
            // tryAwait gives null on failure. A session-expired error also cancels every pending
            // request and triggers the auth-expired handling; null then becomes an empty list.
            val familyList = getRequest("/family/getFms", hashMapOf("mainUserId" to user?.uid), false, false, CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE)
                    .toParser(object : ResultBodyArrayParser<RelativeX>() {}).async(this)
                    .tryAwait {
                        if (it is SessionExpiredException) {
                            RxHttpPlugins.cancelAll()
                            CommonApp.obtain().onAuthExpired()
                        }
                    } ?: ArrayList()
            // An empty result, including one caused by failure, keeps the previous list instead of
            // clearing it.
            if (familyList.isEmpty()) {
                return@coroutineScope
            }
            val old = liveFamilyList.value ?: ArrayList()
            // Lists of the same size are compared pair by pair on relation, nickName and avatar
            // only. For example, if two lists of 3 differ only in the second member's nickname,
            // the new list is posted.
            if (old.isNotEmpty() && familyList.size == old.size) {
                var sameList = true

                old.zip(familyList).forEach { (first, second) ->
                    if (!(first.relation == second.relation && first.nickName == second.nickName && first.avatar == second.avatar)) {
                        sameList = false
                        // This return exits only the current lambda call, so later pairs are still
                        // compared; sameList cannot turn back to true.
                        return@forEach
                    }
                }
                if (sameList) {
                    return@coroutineScope
                }
            }
            LogKit.d(this::class.java.simpleName, "family list change")
            liveFamilyList.postValue(familyList)
        }
    }


    const val minRestHr = 60 // 正常心率最小
    const val maxRestHr = 100 // 正常心率最大


    /**
     * BMI相关
     */
    const val minBmi = 18.5 // 体重偏轻
    const val maxBmi = 25.0 // 超重
    const val overWeightBmi = 30.0 // 肥胖
    const val fatBmi = 35.0 // 严重肥胖
    const val extermeBmi = 40.0 // 极危
}

/**
 * Holder of the cached blood-sugar module data read through UserConfigMMKV.moduleData1Bs.
 */
class BsModuleCache(val moduleData: BsModuleData?)

/**
 * The list is nullable, so readers must handle a module with no blood-sugar records as null rather
 * than empty.
 */
class BsModuleData(val bloodSugarList: List<BloodSugar>?)
