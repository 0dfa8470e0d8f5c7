/*
 * Shows a paged history of UC or UA readings for the selected family member, with the mode taken
 * from the "arg1" intent extra. showUCHistory and showUAHistory start the screen with that extra.
 * initialize builds the adapter and the LoadSir empty state. onResume reloads page 1, while
 * pull-to-refresh and load-more go through refresh and its two fetch helpers. Each fetch maps
 * server records into Triple(value, recordTime, gradeCode) rows for HistoryAdapter. adapter and
 * loadService are lateinit and set in initialize, so they must exist before onResume or refresh
 * reads them; pageNum is shared by all the loading paths.
 */
package com.mellabex.health.module.data.bloodSugar

import android.content.Context
import android.content.Intent
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.rxLifeScope
import androidx.recyclerview.widget.RecyclerView
import com.zenlenix.jkit.TimeKit
import com.zenlenix.jkit.UIKit
import com.zenlenix.jkit.adapter.BaseRecyclerAdapter
import com.zenlenix.jkit.adapter.ListAdapter
import com.zenlenix.loadinglayout.LoadService
import com.zenlenix.loadinglayout.LoadSir
import com.mellabex.health.R
import com.mellabex.health.common.CommonActivity
import com.mellabex.health.entity.UaDataRecords
import com.mellabex.health.entity.UcDataRecords
import com.mellabex.health.entity.User
import com.mellabex.health.loadsir.ListEmptyCallback
import com.mellabex.health.mmkv.UserConfigMMKV
import com.mellabex.health.network.ResultBodyDataParser
import com.mellabex.health.network.execute
import com.mellabex.health.network.getRequest
import com.mellabex.health.tools.addPaddingItemDecoration
import com.mellabex.health.tools.forColor
import com.mellabex.health.tools.forString
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import rxhttp.toParser
import rxhttp.tryAwait
import rxhttp.wrapper.cahce.CacheMode

class UcOrUaHistoryActivity : CommonActivity() {

    /**
     * These are the only values put into "arg1"; every branch below tests type against UA, so any
     * other value is handled as UC.
     */
    companion object {
        const val UC: String = "uc"
        const val UA: String = "ua"

        /**
         * Both launchers build the same explicit intent and differ only in the mode string they
         * store under "arg1".
         */
        fun showUCHistory(context: Context) {
            val intent = Intent(context, UcOrUaHistoryActivity::class.java)
            intent.putExtra("arg1", UC)
            context.startActivity(intent)
        }

        fun showUAHistory(context: Context) {
            val intent = Intent(context, UcOrUaHistoryActivity::class.java)
            intent.putExtra("arg1", UA)
            context.startActivity(intent)
        }

        /**
         * Binds each Triple as reading, time and grade; the type passed in only decides which unit
         * label is shown.
         */
        private class HistoryAdapter(context: Context, private val type: String) :
            ListAdapter<Triple<Double, Long, Int>>(context) {
            override fun setViewLayout(viewType: Int): Int {
                return R.layout.item_rv_value_time_with_label
            }

            override fun fillContent(
                holder: BaseRecyclerAdapter.Holder,
                position: Int,
                entity: Triple<Double, Long, Int>
            ) {
                // Each lookup ends in !!, so a null containerView or a missing view id in the item
                // layout throws NullPointerException during binding.
                holder.containerView?.findViewById<TextView>(R.id.value)!!.text =
                    entity.first.toString()
                // entity.second is the recordTime copied from the server record and is formatted
                // with the pattern taken from the string resource.
                holder.containerView?.findViewById<TextView>(R.id.dateTime)!!.text =
                    TimeKit.toPatternString(entity.second, forString(R.string.yyyy_mm_dd_hh_mmm))
                // UA rows get the umol unit; every other type, in practice UC, gets mmol/L.
                holder.containerView?.findViewById<TextView>(R.id.unit)!!.setText(
                    if (type == UA) {
                        R.string.umol
                    } else {
                        R.string.mmolL
                    }
                )
                // Grade code from the server: 50003 is too high, 50001 too low, anything else normal
                when (entity.third) {
                    50003 -> {
                        holder.containerView?.findViewById<TextView>(R.id.grade)!!
                            .setText(R.string.too_high)
                        holder.containerView?.findViewById<TextView>(R.id.grade)!!
                            .setTextColor(forColor(R.color.label_error))
                    }
                    50001 -> {
                        holder.containerView?.findViewById<TextView>(R.id.grade)!!
                            .setText(R.string.too_low)
                        holder.containerView?.findViewById<TextView>(R.id.grade)!!
                            .setTextColor(forColor(R.color.label_warning))
                    }
                    else -> {
                        holder.containerView?.findViewById<TextView>(R.id.grade)!!
                            .setText(R.string.normal)
                        holder.containerView?.findViewById<TextView>(R.id.grade)!!
                            .setTextColor(forColor(R.color.label_normal))
                    }
                }
            }
        }
    }

    override fun setViewLayout(): Int {
        return R.layout.activity_list_below_view_app_bar
    }

    /**
     * The intent is read on first access; if the extra is absent the screen falls back to UA mode.
     */
    private val type: String by lazy {
        intent.getStringExtra("arg1") ?: UA
    }

    /**
     * Created in initialize; onResume and refresh both call setData or addData on it, which would
     * throw before initialize has run.
     */
    private lateinit var adapter: HistoryAdapter

    override fun initialize() {
        setAppBarTitle(if (type == UA) R.string.history_of_ua else R.string.history_of_uc)
        adapter = HistoryAdapter(this, type)
        findViewById<RecyclerView>(R.id.valueHistoryRecyclerView).adapter = adapter
        findViewById<RecyclerView>(R.id.valueHistoryRecyclerView).addPaddingItemDecoration()
        // Registering the refresh layout with LoadSir lets the empty callback take its place when
        // a load returns no rows.
        loadService =
            LoadSir.getDefault().register(findViewById<SmartRefreshLayout>(R.id.refreshLayout))
        // The empty view's action control is hidden, so the empty state offers no button.
        loadService.setCallBack(ListEmptyCallback::class.java) { _, view ->
            UIKit.gone(view.findViewById<TextView>(com.mellabex.health.R.id.action))
        }
        // Load-more starts enabled; each fetch later turns it off through setNoMoreData once the
        // last page is reached.
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setEnableLoadMore(true)
        setAppBarOptionButton(com.mellabex.health.R.drawable.ic_add)
    }

    override fun bindEvent() {
        findViewById<ImageView>(R.id.appBarLeftButton).setOnClickListener {
            onBackPressedSupport()
        }
        findViewById<ImageView>(R.id.appBarRightButton).setOnClickListener {
            getCurrentUserInfoToInput()
        }
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnRefreshListener {
            refresh(true)
        }
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnLoadMoreListener {
            refresh(false)
        }
    }

    /**
     * Runs every time the screen becomes visible again, resetting to page 1 and replacing the
     * whole list.
     */
    override fun onResume() {
        super.onResume()
        execute(
            rxLifeScope,
            {
                pageNum = 1
                val dataMap = hashMapOf<String, Any?>()
                dataMap["uid"] = UserConfigMMKV.selectedFamilyId
                dataMap["pageNum"] = pageNum
                dataMap["pageSize"] = 30
                val list: List<Triple<Double, Long, Int>>
                // This repeats the fetch helpers inline; it sets pageNum to 1 first, so the
                // helpers' page logic matches.
                if (type != UA) {
                    val records =
                        getRequest(
                            "/bloodKetone/selectPage", dataMap, false, false,
                            CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE
                        )
                            .toParser(object : ResultBodyDataParser<UcDataRecords>() {})
                            .await()
                    // Example: with records.pages = 1, 1 >= 1 gives true and load-more is switched
                    // off; with pages = 3 it stays on.
                    findViewById<SmartRefreshLayout>(R.id.refreshLayout).setNoMoreData(
                        pageNum >= records.pages
                    )
                    list = toFormatAdapter(records)
                } else {
                    val records =
                        getRequest(
                            "/bloodLithicAcid/selectPage", dataMap, false, false,
                            CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE
                        )
                            .toParser(object : ResultBodyDataParser<UaDataRecords>() {})
                            .await()
                    findViewById<SmartRefreshLayout>(R.id.refreshLayout).setNoMoreData(
                        pageNum >= records.pages
                    )
                    list = toFormatAdapter(records)
                }

                adapter.setData(list)
                // After replacing the data, an empty list shows the empty callback; otherwise the
                // list content is shown.
                if (adapter.itemCount <= 0) {
                    loadService.showCallback(ListEmptyCallback::class.java)
                } else {
                    loadService.showSuccess()
                }
            },
            null,
            {
                showProgressDialog(R.string.loading)
            },
            {
                dismissProgressDialog()
            }
        )
    }

    /**
     * Holds the page most recently requested; the fetch helpers read it into the query and compare
     * it with the server's page count.
     */
    private var pageNum = 1
    private lateinit var loadService: LoadService<Any>

    /**
     * refreshFlag true restarts from page 1 and replaces the list; false requests the next page
     * and appends it.
     */
    private fun refresh(refreshFlag: Boolean) {
        execute(
            rxLifeScope,
            {
                // pageNum must change before the fetch because refreshUcHistoryData and
                // refreshUaHistoryData read it when building the query.
                if (refreshFlag) {
                    pageNum = 1
                } else {
                    pageNum++
                }
                val dataList: List<Triple<Double, Long, Int>> = try {
                    if (type != UA) {
                        refreshUcHistoryData()
                    } else {
                        refreshUaHistoryData()
                    }
                } catch (e: Throwable) {
                    // Rolls back a failed load-more, e.g. 2 is raised to 3, the request fails, and
                    // it returns to 2 so the next attempt asks for page 3 again; the error is then
                    // rethrown to execute.
                    if (!refreshFlag) {
                        pageNum--
                    }
                    throw e
                }
                if (refreshFlag) {
                    adapter.setData(dataList)
                } else {
                    adapter.addData(dataList)
                }
                // The empty state is only re-evaluated on refresh; appending an empty page leaves
                // the current view as it is.
                if (refreshFlag) {
                    if (adapter.itemCount <= 0) {
                        loadService.showCallback(ListEmptyCallback::class.java)
                    } else {
                        loadService.showSuccess()
                    }
                }
            },
            null,
            {
            },
            {
                // Closes whichever indicator this call started, the refresh header for refreshFlag
                // true and the load-more footer otherwise.
                if (refreshFlag) {
                    findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
                } else {
                    findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMore()
                }
            }
        )
    }

    /**
     * Requests one page of 30 UA records for the selected family member and falls back to the
     * cache when the network request fails; it also updates the no-more-data flag before mapping
     * the records.
     */
    private suspend fun refreshUaHistoryData(): List<Triple<Double, Long, Int>> {
        val dataMap = hashMapOf<String, Any?>()
        dataMap["uid"] = UserConfigMMKV.selectedFamilyId
        dataMap["pageNum"] = pageNum
        dataMap["pageSize"] = 30
        return getRequest(
            "/bloodLithicAcid/selectPage", dataMap, false, false,
            CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE
        )
            .toParser(object : ResultBodyDataParser<UaDataRecords>() {})
            .await().let {
                // Example: on pageNum 3 with it.pages = 3, 3 >= 3 is true and the footer stops
                // offering more pages.
                findViewById<SmartRefreshLayout>(R.id.refreshLayout).setNoMoreData(
                    pageNum >= it.pages
                )
                toFormatAdapter(it)
            }
    }

    /**
     * Same as the UA fetch but calls the /bloodKetone/selectPage endpoint and parses
     * UcDataRecords.
     */
    private suspend fun refreshUcHistoryData(): List<Triple<Double, Long, Int>> {
        val dataMap = hashMapOf<String, Any?>()
        dataMap["uid"] = UserConfigMMKV.selectedFamilyId
        dataMap["pageNum"] = pageNum
        dataMap["pageSize"] = 30
        return getRequest(
            "/bloodKetone/selectPage", dataMap, false, false,
            CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE
        )
            .toParser(object : ResultBodyDataParser<UcDataRecords>() {})
            .await().let {
                findViewById<SmartRefreshLayout>(R.id.refreshLayout).setNoMoreData(
                    pageNum >= it.pages
                )
                toFormatAdapter(it)
            }
    }

    /**
     * Handler for the add button: fetches the selected family member's basic info so that their
     * sex can be passed to the input screen.
     */
    private fun getCurrentUserInfoToInput() {
        execute(
            rxLifeScope,
            {
                val dataMap = hashMapOf<String, Any?>()
                dataMap["familyUserId"] = UserConfigMMKV.selectedFamilyId
                dataMap["mainUserId"] = UserConfigMMKV.user?.uid
                // tryAwait yields null instead of throwing when the request fails, so a failed
                // lookup still opens the input screen.
                val data =
                    getRequest("/family/getFmBasic", dataMap)
                        .toParser(object : ResultBodyDataParser<User>() {})
                        .tryAwait()
                // With no server data the logged-in user's sex is used; if that user is also null,
                // sex is passed as null.
                InputUcOrUaActivity.show(
                    this@UcOrUaHistoryActivity,
                    type,
                    (data ?: UserConfigMMKV.user)?.sex
                )
            },
            null,
            {
                showProgressDialog(R.string.loading)
            },
            {
                dismissProgressDialog()
            }
        )
    }

    /**
     * Builds each UA record into the (value, time, grade) order that HistoryAdapter.fillContent
     * reads; an empty records list gives an empty result.
     */
    private fun toFormatAdapter(it: UaDataRecords): List<Triple<Double, Long, Int>> {
        return it.records.map { item ->
            Triple(item.ua, item.recordTime, item.gradeCode)
        }.toMutableList()
    }

    /**
     * UC counterpart of the mapping above; it reads item.uc as the value.
     */
    private fun toFormatAdapter(it: UcDataRecords): List<Triple<Double, Long, Int>> {
        return it.records.map { item ->
            Triple(item.uc, item.recordTime, item.gradeCode)
        }.toMutableList()
    }
}
