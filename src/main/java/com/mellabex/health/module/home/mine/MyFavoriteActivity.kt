/*
 * Shows the signed-in user's favorite articles as a paged list and lets the user select and remove
 * them. The shared pageNum drives paging: pull-to-refresh resets it to 1, load-more increments it,
 * and doExtra reads it to choose between replacing and appending adapter data. The app-bar text
 * toggles the adapter's editMode, which shows row checkboxes and the bottom edit layout. Deleting
 * posts one status update per checked article, then reloads page 1. initialize must run before
 * bindEvent, because bindEvent uses the adapter and load service that initialize creates.
 */
package com.mellabex.health.module.home.mine

import android.content.Context
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView

import androidx.lifecycle.rxLifeScope

import com.zenlenix.jkit.adapter.BaseRecyclerAdapter
import com.zenlenix.jkit.adapter.ListAdapter
import com.zenlenix.jkit.visible
import com.zenlenix.loadinglayout.LoadService
import com.zenlenix.loadinglayout.LoadSir
import com.mellabex.health.R
import com.mellabex.health.common.CommonActivity
import com.mellabex.health.entity.FavoriteArticle
import com.mellabex.health.image.ImageKit
import com.mellabex.health.loadsir.ListEmptyCallback
import com.mellabex.health.mmkv.UserConfigMMKV
import com.mellabex.health.module.h5.ShowWebActivity
import com.mellabex.health.network.ResultBodyArrayParser
import com.mellabex.health.network.ResultBodyDataParser
import com.mellabex.health.network.execute
import com.mellabex.health.network.getRequest
import com.mellabex.health.network.postRequest
import com.mellabex.health.tools.addPaddingItemDecoration
import com.mellabex.health.tools.forString
import com.mellabex.health.tools.newAlertDialog
import com.mellabex.health.tools.showSuccessToast

import kotlinx.android.synthetic.main.activity_my_favorite.*

import rxhttp.async
import rxhttp.toParser
import rxhttp.tryAwait
import rxhttp.wrapper.cahce.CacheMode

class MyFavoriteActivity : CommonActivity() {
    /** 页码 */
    var pageNum = 1

    /** 页码大小 */
    private val pageSize = 30

    companion object {
        class FavoriteAdapter(context: Context) :
            ListAdapter<FavoriteArticle>(context, null) {
            /**
             * When true, each bound row shows its checkbox; rows only pick up a change after a
             * notify call.
             */
            var editMode = false

            override fun setViewLayout(type: Int): Int = R.layout.item_rv_favorite_article

            override fun fillContent(holder: BaseRecyclerAdapter.Holder, position: Int, entity: FavoriteArticle) {
                with(ImageKit) { with(context).loadOssUrl(entity.covers) }.placeHolder().centerCrop()
                    .into(holder.containerView!!.findViewById<ImageView>(R.id.articleCover))
                holder.containerView!!.findViewById<TextView>(R.id.articleTitle).text = entity.title
                holder.containerView!!.findViewById<TextView>(R.id.articleTime).text = entity.source
                // The checkbox writes its state back into the entity, so selections survive
                // scrolling and are read later by the delete handler.
                holder.containerView!!.findViewById<CheckBox>(R.id.favoriteCheckBox).apply {
                    visibility = if (editMode) View.VISIBLE else View.GONE
                    // 先移除复用时残留的监听，避免回写到旧位置的条目
                    setOnCheckedChangeListener(null)
                    // Set before the new listener is attached, so restoring the saved state does
                    // not fire a write-back.
                    isChecked = entity.isCheck
                    // The listener captures the position from this bind; getItem(position)
                    // resolves that row's entity when the box is toggled.
                    setOnCheckedChangeListener { _, isChecked ->
                        getItem(position).isCheck = isChecked
                    }
                }
            }
        }
    }

    /** 列表加载状态 */
    private lateinit var loadService: LoadService<Any>

    /** 关注的文章列表 */
    private lateinit var favoriteAdapter: FavoriteAdapter

    override fun setViewLayout(): Int = R.layout.activity_my_favorite

    override fun initialize() {
        setAppBarTitle(R.string.my_favorite)
        findViewById<TextView>(R.id.appBarRightText).visible()
        findViewById<TextView>(R.id.appBarRightText).setText(R.string.edit)

        // Wrapping refreshLayout lets the empty-state callback replace the list area when page 1
        // comes back empty.
        loadService = LoadSir.getDefault().register(refreshLayout)
        loadService.setCallBack(ListEmptyCallback::class.java) { _, view ->
            view.findViewById<TextView>(R.id.emptyText)
                .setText(R.string.no_favorite_article_yet)
        }
        favoriteAdapter = FavoriteAdapter(this@MyFavoriteActivity)
        favoriteRecyclerView.adapter = favoriteAdapter
        favoriteRecyclerView.addPaddingItemDecoration()
    }

    override fun bindEvent() {
        findViewById<ImageView>(R.id.appBarLeftButton).setOnClickListener { onBackPressedSupport() }
        findViewById<TextView>(R.id.appBarRightText).setOnClickListener {
            favoriteAdapter.editMode = !favoriteAdapter.editMode
            // Leaving edit mode clears every selection and unchecks select-all, so no old choice
            // carries over to the next edit session.
            if (!favoriteAdapter.editMode) {
                favoriteAdapter.collection?.forEach { it.isCheck = false }
                allSelectCheck.isChecked = false
            }
            // Rebinds all loaded rows so their checkboxes show or hide to match the new mode.
            favoriteAdapter.notifyItemRangeChanged(
                0, favoriteAdapter.itemCount,
                2131362384
            )
            findViewById<TextView>(R.id.appBarRightText)
                .setText(if (favoriteAdapter.editMode) R.string.cancel else R.string.edit)
            editLayout.visibility = if (favoriteAdapter.editMode) View.VISIBLE else View.GONE
        }
        refreshLayout.setOnRefreshListener {
            pageNum = 1
            doExtra()
        }
        refreshLayout.setOnLoadMoreListener {
            pageNum += 1
            doExtra()
        }
        favoriteAdapter.setOnItemClickBlock { _, position, _ ->
            val favoriteArticle = favoriteAdapter.getItem(position)
            // Only type 0 with a duid or type 1 with a link opens anything; other items ignore the
            // tap.
            when {
                //为资讯文章
                favoriteArticle.contentType == 0 && !favoriteArticle.duid.isNullOrEmpty() -> {
                    ShowWebActivity.showArticleByDuid(this, favoriteArticle.duid!!)
                }
                favoriteArticle.contentType == 1 && !favoriteArticle.link.isNullOrEmpty() -> {
                    ShowWebActivity.loadUrl(
                        this,
                        favoriteArticle.link!!, forString(R.string.article_detail)
                    )
                }
            }
        }
        allSelectCheck.setOnCheckedChangeListener { _, isChecked ->
            favoriteAdapter.collection?.forEach { it.isCheck = isChecked }
            favoriteAdapter.notifyItemRangeChanged(
                0,
                favoriteAdapter.itemCount,
                2131362384
            )
        }
        delete.setOnClickListener {
            val selectArticles = favoriteAdapter.collection?.filter { it.isCheck }
            // A null collection or no checked items ends the click without a dialog.
            if (selectArticles.isNullOrEmpty()) return@setOnClickListener
            newAlertDialog(R.string.confirm_delete_favorite_article, {
                execute(rxLifeScope, {
                    // One map is reused for every request; only findArticleDuid changes per
                    // article, while uid and status 2 stay the same.
                    val params = hashMapOf<String, Any?>(
                        "uid" to UserConfigMMKV.getUser()?.uid,
                        "status" to 2
                    )
                    var allDeleted = true
                    selectArticles.forEach {
                        params["findArticleDuid"] = it.duid
                        // Requests run one after another, each awaited; tryAwait yields null on
                        // failure, and the loop still goes on to the remaining articles.
                        val result = postRequest(
                            "/favoriteArticles/updateFavoriteStatus", params, false, false,
                            CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE
                        ).toParser(object : ResultBodyDataParser<Boolean>() {}).async(this).tryAwait()
                        if (result == null) allDeleted = false
                    }
                    // The list reloads from page 1 even after a partial failure, so rows that were
                    // removed disappear.
                    pageNum = 1
                    doExtra()
                    // The success toast appears only if every request returned a result, for
                    // example 3 of 3, not 2 of 3.
                    if (allDeleted) showSuccessToast(R.string.delete_article_success)
                }, null, {
                    showProgressDialog(R.string.operating)
                }, {
                    dismissProgressDialog()
                })
            })
        }
    }

    override fun doExtra() {
        execute(rxLifeScope, {
            val response = getRequest(
                "/favoriteArticles/favoriteArticlesList",
                hashMapOf<String, Any?>(
                    "uid" to UserConfigMMKV.getUser()?.uid,
                    "pageNum" to pageNum,
                    "pageSize" to pageSize
                ),
                false, false, CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE
            ).toParser(object : ResultBodyArrayParser<FavoriteArticle>() {}).async(this).tryAwait()

            // A failed or empty response counts as an empty page.
            val favoriteArticles = response ?: mutableListOf()
            if (pageNum == 1) favoriteAdapter.setData(favoriteArticles)
            else favoriteAdapter.addData(favoriteArticles)

            // Only an empty first page shows the empty state; an empty later page just leaves the
            // loaded rows in place.
            if (pageNum == 1 && favoriteArticles.size <= 0) {
                loadService.showCallback(ListEmptyCallback::class.java)
            } else {
                loadService.showSuccess()
            }
            // Both are finished because either gesture may have started this load.
            refreshLayout.finishRefresh()
            refreshLayout.finishLoadMore()
            // Load-more stays on only after a full page: 30 items keep it enabled, while 12
            // disable it.
            refreshLayout.setEnableLoadMore(favoriteArticles.size >= pageSize)
        }, null, {
            showProgressDialog(R.string.loading)
        }, {
            dismissProgressDialog()
        })
    }
}
