/*
 * Loads the home health screen's data and publishes it through two LiveData fields for observers.
 * loadHealthSummaryInfo starts one coroutine, keeps its Job in loadHealthSummaryJob, and runs
 * three steps in order: the family list, then the header, then the risk list. Both requests send
 * the selected family id from UserConfigMMKV and read the cache only when the network request
 * fails.
 */
package com.mellabex.health.module.home.health

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.rxLifeScope

import com.zenlenix.jkit.TimeKit
import com.mellabex.health.entity.HealthRisk
import com.mellabex.health.entity.HomeHead
import com.mellabex.health.mmkv.UserConfigMMKV
import com.mellabex.health.network.ResultBodyArrayParser
import com.mellabex.health.network.ResultBodyDataParser
import com.mellabex.health.network.execute
import com.mellabex.health.network.getCacheOnly
import com.mellabex.health.network.getRequest
import com.mellabex.health.tools.safeCancel

import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope

import rxhttp.async
import rxhttp.toParser
import rxhttp.tryAwait
import rxhttp.wrapper.cahce.CacheMode

class HealthViewModel : ViewModel() {
    //首页评估风险列表
    val riskListLiveData = MutableLiveData<List<HealthRisk>>()

    // 首页头部
    val headLiveData = MutableLiveData<HomeHead>()

    private var loadHealthSummaryJob: Job? = null

    /**
     * 加载健康总概评估模块信息
     */
    fun loadHealthSummaryInfo() {
        // The previous job is handed to safeCancel before the field is overwritten with the new
        // one.
        safeCancel(loadHealthSummaryJob)
        loadHealthSummaryJob = rxLifeScope.execute {
            //加载家庭列表
            UserConfigMMKV.loadFamilyList()
            // Each loader suspends inside its own coroutineScope, so the header request finishes
            // before the risk list request starts.
            loadHeadInfo()
            loadRiskListInfo()
        }
    }

    private suspend fun loadRiskListInfo() {
        coroutineScope {
            val para = HashMap<String, Any?>()
            para["familyUserId"] = UserConfigMMKV.getSelectedFamilyId()
            para["dateStr"] = TimeKit.toPatternString(System.currentTimeMillis(),"yyyy-MM-dd")
            // In this cache mode the network is tried first, and the cached response is used only
            // if that request fails.
            val deferred = getRequest(
                "/user/home/healthRiskGradeList", para, cacheKey = false, cacheValid = false,
                cacheMode = CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE
            )
                .toParser(object : ResultBodyArrayParser<HealthRisk>(){})
                .async(this)
            // tryAwait yields null instead of throwing when the request or parsing fails.
            val value: List<HealthRisk>? = deferred.tryAwait()
            // A failed load posts an empty list, so observers never receive null here.
            riskListLiveData.postValue(value?:ArrayList())
        }
    }

    /**
     * 加载首页头部信息
     * @param useCache Boolean 是否使用缓存
     */
    private suspend fun loadHeadInfo(useCache: Boolean = false) {
        coroutineScope {
            val para = hashMapOf("uid" to UserConfigMMKV.getSelectedFamilyId())
            if (useCache) {
                getCacheOnly("/user/info/getUserHomeInfo", para)
                    .toParser(object : ResultBodyDataParser<HomeHead>() {})
                    .tryAwait()
                    .let { headLiveData.postValue(it) }
            } else {
                val deferred = getRequest(
                    "/user/info/getUserHomeInfo", para, cacheKey = false, cacheValid = true,
                    cacheMode = CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE
                )
                    .toParser(object : ResultBodyDataParser<HomeHead>() {})
                    .async(this)
                val value = deferred.tryAwait()
                // Unlike the risk list, a failure here posts null to observers.
                headLiveData.postValue(value)
            }
        }
    }
}
