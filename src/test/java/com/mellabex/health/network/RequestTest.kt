/*
 * Calls the app's request functions directly against a local Server, whose URL replaces
 * Api.Url.BASE_URL before each test. signIn posts a password login, parses the reply into a User
 * and hands it to App.onSignIn, which makes UserConfigMMKV.user the signed-in user that later
 * requests use. family() fetches the family list in REQUEST_NETWORK_FAILED_READ_CACHE mode, so a
 * failed request falls back to what an earlier answer stored.
 */
package com.mellabex.health.network

import android.os.Looper
import com.mellabex.health.App
import com.mellabex.health.common.CommonApp
import com.mellabex.health.entity.RelativeX
import com.mellabex.health.entity.User
import com.mellabex.health.mmkv.UserConfigMMKV
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rxhttp.toParser
import rxhttp.wrapper.cahce.CacheMode
import server.Server

/**
 * The request functions against the backend stand-in: encrypted parameters and answers, the
 * envelope's codes, sign-out on 401 and the cache when the network fails.
 */
@RunWith(RobolectricTestRunner::class)
class RequestTest {

    private val server = Server()

    @Before
    fun setUp() {
        Api.Url.BASE_URL = server.start()
    }

    @After
    fun tearDown() {
        server.stop()
    }

    private suspend fun signIn(password: String = "health123"): User {
        val params = hashMapOf<String, Any>("loginType" to 1, "phone" to "13800000001", "password" to password)
        val user = postRequest("/user/login/login", params)
            .toParser(object : ResultBodyDataParser<User>() {}).await()
        (CommonApp.obtain() as App).onSignIn(user)
        return user
    }

    private suspend fun family(): List<RelativeX> =
        getRequest("/family/getFms", hashMapOf("mainUserId" to UserConfigMMKV.user?.uid), true, true,
            CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE)
            .toParser(object : ResultBodyArrayParser<RelativeX>() {}).await()

    @Test
    fun getAnswersFromTheSeed() = runBlocking {
        signIn()
        // These are the seed's family members of the signed-in user, in the order the server
        // returns them.
        assertEquals(listOf("Li Ming", "Mum"), family().map { it.nickName })
    }

    @Test
    fun postedMemberShowsInTheNextGet() = runBlocking {
        val uid = signIn().uid
        val params = hashMapOf<String, Any?>("mainUserId" to uid, "nickName" to "Dad", "relation" to "Father")
        postRequest("/family/addFamily", params).toParser(object : ResultBodyParser<Any>() {}).await()
        // last takes the final match, so an earlier member with the same name cannot satisfy the
        // check.
        assertEquals("Father", family().last { it.nickName == "Dad" }.relation)
    }

    @Test
    fun refusalReachesOnErrorWithTheServerMessage() = runBlocking {
        var message: String? = null
        // execute routes the failure to onError, and join waits so that message is set before the
        // assert.
        execute({ signIn(password = "wrong-password") }, onError = { message = it.errorMsg }).join()
        assertEquals("wrong phone number, password or code", message)
    }

    @Test
    fun expiredSessionSignsOut() = runBlocking {
        signIn()
        // With no sessions left, the next call gets a 401.
        server.state.sessions.clear()
        execute({ family() }).join()
        // The sign-out needs the main looper to run, so the test idles it every 20 ms for up to 5
        // s until the user is gone.
        val deadline = System.currentTimeMillis() + 5000
        while (UserConfigMMKV.user != null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertNull(UserConfigMMKV.user)
    }

    @Test
    fun networkFailureIsAnsweredFromTheCache() = runBlocking {
        signIn()
        val online = family()
        // With the server stopped, the second family() must come from the cache the first one
        // filled. The ids are compared in order.
        server.stop()
        assertEquals(online.map { it.familyUserId }, family().map { it.familyUserId })
    }
}
