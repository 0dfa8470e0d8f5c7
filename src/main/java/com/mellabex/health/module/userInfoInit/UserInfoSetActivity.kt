/*
 * Runs the first-time profile setup screen. It loads the user's basic family profile from the
 * server before showing the first setup fragment, and signs the user out if that startup block
 * fails. The two suspend update methods post edits, refresh the stored user and turn the
 * callback-style execute into a Boolean result. A server nickname may be fetched in the background
 * and used once by the first update. The user object in UserConfigMMKV is the shared state that
 * every method reads.
 */
package com.mellabex.health.module.userInfoInit

import androidx.lifecycle.rxLifeScope
import com.mellabex.health.App
import com.mellabex.health.R
import com.mellabex.health.common.CommonActivity
import com.mellabex.health.common.CommonApp
import com.mellabex.health.entity.User
import com.mellabex.health.mmkv.UserConfigMMKV
import com.mellabex.health.network.HttpKit
import com.mellabex.health.network.ResultBodyDataParser
import com.mellabex.health.network.ResultBodyParser
import com.mellabex.health.network.execute
import com.mellabex.health.network.getErrorMsg
import com.mellabex.health.network.getRequest
import com.mellabex.health.network.postRequest
import com.mellabex.health.tools.showCenterToast
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import rxhttp.toParser
import rxhttp.tryAwait
import rxhttp.wrapper.cahce.CacheMode

class UserInfoSetActivity : CommonActivity() {

    /**
     * Filled in asynchronously by getRandomNickname; empty means there is no suggestion to apply.
     */
    private var randomNickname: String = ""

    override fun doExtra() {
        // Launched on its own and never awaited, so the suggestion may still be empty when the
        // first update runs.
        getRandomNickname()
        execute(rxLifeScope, {
            fetchUserInfo()
            // The fragment is attached only after the profile load has finished.
            loadRootFragment(R.id.fragmentContainer, UserInfoSet1Fragment())
        }, {
            showCenterToast(it.getErrorMsg())
            (CommonApp.obtain() as App).onSignOut()
        }, {
            showProgressDialog(R.string.loading)
        }, {
            dismissProgressDialog()
        })
    }

    /**
     * Applies any pending suggested nickname as both nickName and userName. It then clears the
     * suggestion so later calls keep the user's own choice. Returns false without sending anything
     * when no user is stored.
     */
    suspend fun updatePersonalInfo1(params: HashMap<String, Any>): Boolean {
        if (randomNickname.isNotEmpty()) {
            params["nickName"] = randomNickname
            params["userName"] = randomNickname
            randomNickname = ""
        }

        val user = UserConfigMMKV.user ?: return false
        // Bridges execute into a Boolean: the success path resumes with true after the post and
        // refresh, and the error path resumes with false.
        return suspendCoroutine { continuation ->
            execute(rxLifeScope,{
                // Both ids are the same uid, so the request edits the signed-in user's own family
                // entry.
                params["familyUserId"] = user.uid
                params["mainUserId"] = user.uid

                postRequest("/family/updateFmBasic", params, false, false, CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE)
                    .toParser(object : ResultBodyParser<Any?>() {})
                    .await()

                fetchUserInfo()
                val familyId = UserConfigMMKV.selectedFamilyId
                if (!familyId.isNullOrEmpty()) {
                    // Posting the same selected family id again notifies its observers so they can
                    // reload.
                    UserConfigMMKV.liveSelectedFamilyId.postValue(familyId)
                }

                dismissProgressDialog()
                continuation.resume(true)
            }, {
                dismissProgressDialog()
                showCenterToast(it.getErrorMsg())
                continuation.resume(false)
            }, {
                showProgressDialog(R.string.operating)
            })
        }
    }

    /**
     * Sends the edits with the user's uid and refreshes the stored user, returning true on success
     * and false on error.
     */
    suspend fun updatePersonalInfo2(params: HashMap<String, Any>): Boolean {
        val user = UserConfigMMKV.user ?: return false
        return suspendCoroutine { continuation ->
            execute(rxLifeScope,{
                params["uid"] = user.uid

                postRequest("/user/info/updateBasic", params, false, false, CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE)
                    .toParser(object : ResultBodyParser<Any?>() {})
                    .await()

                fetchUserInfo()
                continuation.resume(true)
            }, {
                dismissProgressDialog()
                showCenterToast(it.getErrorMsg())
                continuation.resume(false)
            }, {
                showProgressDialog(R.string.operating)
            })
        }
    }

    /**
     * tryAwait yields null on failure, so a failed fetch leaves the stored user unchanged instead
     * of throwing.
     */
    suspend fun fetchUserInfo() {
        val user = UserConfigMMKV.user ?: return
        val resultUser =
            getRequest("/family/getFmBasic", hashMapOf("familyUserId" to user.uid, "mainUserId" to user.uid))
                .toParser(object : ResultBodyDataParser<User>() {})
                .tryAwait()

        if (null == resultUser) return

        user.updateInfo(resultUser)
        // Reassigned so the merged user is written back to storage.
        UserConfigMMKV.user = user
    }

    private fun getRandomNickname() {
        val user = UserConfigMMKV.user ?: return
        val name = user.nickName

        // Only suggest a random nickname when the current one is missing or masked
        if (name.isNullOrEmpty() || name.contains("*")) {
            rxLifeScope.launch {
                // A failed request falls back to an empty string, so no nickname is applied.
                randomNickname =
                    getRequest("/user/login/getNameRandom", hashMapOf())
                        .setAssemblyEnabled(false)
                        .addHeader("appId", "YOUR_APP_ID")
                        .addHeader("appSecret", "YOUR_APP_SECRET")
                        .addHeader("country", HttpKit.currentCountry)
                        .addHeader("deviceFlag", "e")
                        .addHeader("lang", HttpKit.currentLanguage)
                        .addHeader("version", HttpKit.appVersionName)
                        .toParser(object : ResultBodyDataParser<String?>() {})
                        .tryAwait() ?: ""
            }
        }
    }

    override fun setViewLayout(): Int {
        return R.layout.activity_fragment_container
    }
}
