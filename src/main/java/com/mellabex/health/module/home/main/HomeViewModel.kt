/*
 * Starts five home requests concurrently inside a supervisorScope, so one failing request does not
 * cancel the others. Each result is then awaited in a fixed order and posted to its LiveData only
 * when it arrived. Because postValue is used, the load may run off the main thread.
 */
package com.mellabex.health.module.home.main

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.mellabex.health.entity.CardModuleX
import com.mellabex.health.entity.HomeHead
import com.mellabex.health.entity.HomeHisItem
import com.mellabex.health.entity.HomePreWarnMsg
import com.mellabex.health.entity.HomeSubCard
import com.mellabex.health.mmkv.UserConfigMMKV
import com.mellabex.health.network.Api
import com.mellabex.health.network.ResultBodyArrayParser
import com.mellabex.health.network.ResultBodyDataParser
import com.mellabex.health.network.getCacheOnly
import com.mellabex.health.network.getRequest
import kotlinx.coroutines.supervisorScope
import rxhttp.async
import rxhttp.tryAwait
import rxhttp.toParser
import rxhttp.wrapper.cahce.CacheMode
import rxhttp.wrapper.param.RxHttpNoBodyParam

/**
 * The home tab's data of the selected family member: head, sub-cards, health cards, the history
 * counts and whether an unread pre-warning waits.
 */
class HomeViewModel : ViewModel() {

    val headLiveData = MutableLiveData<HomeHead?>()

    val subCardsLiveData = MutableLiveData<List<HomeSubCard>>()

    val cardsLiveData = MutableLiveData<List<CardModuleX>>()

    val hisItemLiveData = MutableLiveData<HomeHisItem>()

    /** True while a pre-warning message is unread (the bell's dot). */
    val preWarnLiveData = MutableLiveData<Boolean>()

    /**
     * Loads every part at once. With useCache only the cached answers are read (nothing posted for
     * a part that has none); without, the network is asked (the cache on failure) and the family
     * list is refreshed first.
     */
    suspend fun loadHomePageInfo(useCache: Boolean) {
        // Runs before the member ids are read below, and only on a network load.
        if (!useCache) UserConfigMMKV.loadFamilyList()
        supervisorScope {
            val familyUserId = UserConfigMMKV.selectedFamilyId
            val mainUserId = UserConfigMMKV.user?.uid
            // Shared by the sub-card and history requests as their params.
            val member = hashMapOf<String, Any?>("familyUserId" to familyUserId, "mainUserId" to mainUserId)

            // Picks cache-only or network-with-cache-fallback once for all five requests.
            fun request(url: String, params: Map<String, Any?>): RxHttpNoBodyParam =
                if (useCache) getCacheOnly(url, params)
                else getRequest(url, params, true, true, CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE)

            // The head request takes only the selected member's uid.
            val head = request(Api.Home.HOME_USER_HEAD_INFO, hashMapOf("uid" to familyUserId))
                .toParser(object : ResultBodyDataParser<HomeHead>() {}).async(this)
            val subCards = request(Api.Home.HOME_SUB_CARD_INFO, member)
                .toParser(object : ResultBodyArrayParser<HomeSubCard>() {}).async(this)
            // HashMap(member) makes a copy, so fetchHealth and visible do not leak into the other
            // requests that share member.
            val cards = request(Api.Home.HOME_MODULE_LIST, HashMap(member).apply {
                put("fetchHealth", true)
                put("visible", 1)
            }).toParser(object : ResultBodyArrayParser<CardModuleX>() {}).async(this)
            val hisItem = request(Api.Home.HOME_HIS_HEALTH_STATIC, member)
                .toParser(object : ResultBodyDataParser<HomeHisItem>() {}).async(this)
            // Pre-warnings go by the main user's uid rather than the selected member. The params
            // match those of PreWarnListPopup.
            val preWarn = request(
                Api.Home.HOME_PRE_WARN_MSG_LIST,
                hashMapOf("msgGroup" to 3, "uid" to mainUserId, "pageSize" to 50)
            ).toParser(object : ResultBodyArrayParser<HomePreWarnMsg>() {}).async(this)

            // tryAwait gives null on failure, so a failed part keeps its last posted value. All
            // requests are already running, so awaiting in order delays only the posting.
            head.tryAwait()?.let { headLiveData.postValue(it) }
            subCards.tryAwait()?.let { subCardsLiveData.postValue(it) }
            cards.tryAwait()?.let { cardsLiveData.postValue(it) }
            hisItem.tryAwait()?.let { hisItemLiveData.postValue(it) }
            // Posts true if any message has readState 0. An empty list posts false.
            preWarn.tryAwait()?.let { list -> preWarnLiveData.postValue(list.any { it.readState == 0 }) }
        }
    }
}
