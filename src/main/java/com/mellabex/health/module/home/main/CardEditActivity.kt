/*
 * Lets the user choose which home cards are shown, reorder them, and save that arrangement when
 * leaving. Shown cards sit in a drag-enabled list whose adapter is wrapped by a
 * RecyclerViewDragDropManager, and hidden cards sit in a plain list. The minus and plus buttons
 * move the same CardModule objects between the two adapters and flip their visible flag between 1
 * and 0. refreshList fetches the cards and splitList divides them by that flag. On back press,
 * combineListWithOrder joins the shown and hidden lists, numbers them by position and posts the
 * result before the activity closes.
 */
package com.mellabex.health.module.home.main

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.rxLifeScope
import androidx.recyclerview.widget.RecyclerView
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder
import com.zenlenix.jkit.ResKit
import com.zenlenix.jkit.UIKit
import com.zenlenix.jkit.adapter.BaseRecyclerAdapter
import com.zenlenix.jkit.adapter.ListAdapter
import com.zenlenix.loadinglayout.LoadService
import com.zenlenix.loadinglayout.LoadSir
import com.mellabex.health.R
import com.mellabex.health.common.CommonActivity
import com.mellabex.health.entity.CardModule
import com.mellabex.health.loadsir.ListEmptyCallback
import com.mellabex.health.loadsir.ListErrorCallback
import com.mellabex.health.loadsir.ListLoadingCallback
import com.mellabex.health.mmkv.UserConfigMMKV
import com.mellabex.health.network.ResultBodyArrayParser
import com.mellabex.health.network.ResultBodyParser
import com.mellabex.health.network.execute
import com.mellabex.health.network.getErrorMsg
import com.mellabex.health.network.getRequest
import com.mellabex.health.network.postRequest
import com.mellabex.health.tools.setListRetry
import com.mellabex.health.tools.showCenterToast
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import kotlinx.android.synthetic.main.activity_card_edit.*
import rxhttp.toParser
import rxhttp.wrapper.cahce.CacheMode

class CardEditActivity : CommonActivity() {
    /**
     * Registered on refreshLayout in initialize and switched between the loading, empty, error and
     * success states by refreshList.
     */
    lateinit var loadService: LoadService<Any>
    private lateinit var shownModuleAdapter: ShownModuleAdapter
    private lateinit var hiddenModuleAdapter: HiddenModuleAdapter
    /**
     * Wrapper created by the drag manager; every change to the shown list is announced through
     * this object rather than through shownModuleAdapter itself.
     */
    private lateinit var wrappedAdapter: RecyclerView.Adapter<RecyclerView.ViewHolder>

    companion object {
        // Holder type required by the drag library; both adapters inflate the same item layout, so
        // these views exist in every row.
        class DraggableModuleViewHolder(containerView: View) : AbstractDraggableItemViewHolder(containerView) {
            val dragAndMoveContainer: ViewGroup = containerView.findViewById(R.id.dragAndMoveContainer)
            val dragAndMove: ImageView = containerView.findViewById(R.id.dragAndMove)
            val moduleName: TextView = containerView.findViewById(R.id.moduleName)
            val addOrDel: ImageView = containerView.findViewById(R.id.addOrDel)
        }

        class ShownModuleAdapter : RecyclerView.Adapter<DraggableModuleViewHolder>(),
            DraggableItemAdapter<DraggableModuleViewHolder> {
            /**
             * Null until setData; this same list is reordered by onMoveItem, edited by the minus
             * and plus callbacks, and read when saving.
             */
            var collection: MutableList<CardModule>? = null
            var onMinusClickBlock: ((CardModule) -> Unit)? = null

            init {
                // The drag-and-drop manager works only with adapters that report stable ids.
                setHasStableIds(true)
            }

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DraggableModuleViewHolder {
                return DraggableModuleViewHolder(
                    LayoutInflater.from(parent.context).inflate(R.layout.item_rv_home_module_combination, parent, false)
                )
            }

            override fun onBindViewHolder(holder: DraggableModuleViewHolder, position: Int) {
                val cardModule = collection?.getOrNull(position) ?: return
                holder.moduleName.text = cardModule.cardName
                holder.addOrDel.setImageResource(R.drawable.ic_minus_module)
                holder.addOrDel.setOnClickListener {
                    // The position is captured at bind time, and getOrNull keeps a stale position
                    // from throwing after the list has shrunk.
                    onMinusClickBlock?.invoke(collection?.getOrNull(position) ?: return@setOnClickListener)
                }
            }

            override fun onCheckCanStartDrag(holder: DraggableModuleViewHolder, position: Int, x: Int, y: Int): Boolean {
                val container = holder.dragAndMoveContainer
                // Converts the touch point, which is relative to the row, into the container's
                // coordinates, because the handle is a child of the container. Translation is
                // rounded by adding 0.5 and truncating, so 2.6 becomes 3.
                val offsetX = container.left + (container.translationX + 0.5f).toInt()
                val offsetY = container.top + (container.translationY + 0.5f).toInt()
                return hitTest(holder.dragAndMove, x - offsetX, y - offsetY)
            }

            override fun onGetItemDraggableRange(holder: DraggableModuleViewHolder, position: Int): ItemDraggableRange {
                // Every row can be dragged to any index from 0 to the last.
                return ItemDraggableRange(0, itemCount - 1)
            }

            override fun onCheckCanDrop(draggingPosition: Int, dropPosition: Int): Boolean = true

            /**
             * Moves the item by removal and reinsertion, e.g. [A,B,C] moving 0→2 becomes [B,C] and
             * then [B,C,A]. orderNum is left as it is here and is renumbered only when saving.
             */
            override fun onMoveItem(fromPosition: Int, toPosition: Int) {
                val from = collection?.getOrNull(fromPosition) ?: return
                collection?.removeAt(fromPosition)
                collection?.add(toPosition, from)
            }

            override fun onItemDragStarted(position: Int) {
            }

            override fun onItemDragFinished(fromPosition: Int, toPosition: Int, result: Boolean) {
            }

            override fun getItemCount(): Int = collection?.size ?: 0

            override fun getItemId(position: Int): Long {
                // The id is the server orderNum, falling back to 0 when the position is out of
                // range or orderNum is null.
                return collection?.getOrNull(position)?.orderNum?.toLong() ?: 0
            }

            /**
             * Replaces the list reference without notifying; splitList notifies wrappedAdapter
             * right afterwards.
             */
            fun setData(data: MutableList<CardModule>) {
                this.collection = data
            }

            fun addData(data: CardModule) {
                // Appends to the end, or does nothing while the collection is null; the caller is
                // responsible for notifying the wrapper.
                collection?.add(data)
            }

            private fun hitTest(v: View, x: Int, y: Int): Boolean {
                val tx = (v.translationX + 0.5f).toInt()
                val ty = (v.translationY + 0.5f).toInt()
                val left = v.left + tx
                val right = v.right + tx
                val top = v.top + ty
                val bottom = v.bottom + ty
                // Both bounds are inclusive: a handle spanning left 10 to right 40 accepts x=40
                // but not x=41.
                return x in left..right && y in top..bottom
            }
        }

        // Reuses the shown-list row layout without drag support, and swaps the minus icon for a
        // plus.
        class HiddenModuleAdapter(
            context: Context
        ) : ListAdapter<CardModule>(context, null) {
            var onPlusClickBlock: ((CardModule) -> Unit)? = null

            override fun setViewLayout(type: Int): Int = R.layout.item_rv_home_module_combination

            override fun fillContent(holder: BaseRecyclerAdapter.Holder, position: Int, entity: CardModule) {
                // The drag handle is hidden because rows in this list cannot be reordered.
                UIKit.gone(holder.containerView?.findViewById<View>(R.id.dragAndMove)!!)
                holder.containerView?.findViewById<ImageView>(R.id.addOrDel)!!.setImageResource(R.drawable.ic_plus_module)
                holder.containerView?.findViewById<TextView>(R.id.moduleName)!!.text = entity.cardName
                holder.containerView?.findViewById<View>(R.id.addOrDel)!!.setOnClickListener {
                    // Reads adapterPosition at click time, so it reflects rows that were removed
                    // after binding.
                    onPlusClickBlock?.invoke(getItem(holder.adapterPosition))
                }
            }
        }
    }

    override fun setViewLayout(): Int = R.layout.activity_card_edit

    override fun initialize() {
        setAppBarTitle(R.string.edit_card)
        appBar.setBackgroundColor(ResKit.forAttrColor(this, R.attr.windowBg_1))
        refreshLayout.setEnableLoadMore(false)
        loadService = LoadSir.getDefault().register(refreshLayout)
        val dragDropManager = RecyclerViewDragDropManager()
        // Dragging begins only after a long press, not on the first movement.
        dragDropManager.setInitiateOnMove(false)
        dragDropManager.setInitiateOnLongPress(true)
        shownModuleAdapter = ShownModuleAdapter()
        // The wrapped adapter, not the raw one, is installed so the manager can route drag moves
        // back to onMoveItem.
        wrappedAdapter = dragDropManager.createWrappedAdapter(shownModuleAdapter)
        shownRecyclerView.adapter = wrappedAdapter
        dragDropManager.attachRecyclerView(shownRecyclerView)

        hiddenModuleAdapter = HiddenModuleAdapter(this)
        hiddenRecyclerView.adapter = hiddenModuleAdapter
    }

    override fun bindEvent() {
        appBarLeftButton.setOnClickListener { onBackPressedSupport() }
        setListRetry(loadService) { refreshList() }
        refreshLayout.setOnRefreshListener { refreshList() }
        // Removes the card from the shown list, refreshes it through the wrapper, marks it hidden
        // and appends it to the hidden list.
        shownModuleAdapter.onMinusClickBlock = {
            shownModuleAdapter.collection?.remove(it)
            wrappedAdapter.notifyDataSetChanged()
            it.visible = 0
            hiddenModuleAdapter.addData(it)
        }

        // The reverse of the minus path: the card is marked visible and placed at the end of the
        // shown list.
        hiddenModuleAdapter.onPlusClickBlock = {
            hiddenModuleAdapter.removeData(it)
            it.visible = 1
            shownModuleAdapter.addData(it)
            wrappedAdapter.notifyDataSetChanged()
        }
    }

    override fun doExtra() {
        refreshList()
    }

    override fun onBackPressedSupport() {
        // With no user, or with nothing loaded in either list, the activity closes without saving.
        val user = UserConfigMMKV.getUser() ?: return super.onBackPressedSupport()
        if ((shownModuleAdapter.collection.isNullOrEmpty()) && (hiddenModuleAdapter.collection.isNullOrEmpty())) return super
            .onBackPressedSupport()
        execute(
            rxLifeScope,
            {
                // 保存
                val list = combineListWithOrder()
                // A null result means combineListWithOrder has already shown a toast; the block
                // returns without closing, so the user stays on the page.
                if (list.isNullOrEmpty()) return@execute
                postRequest("/user/home/rearrangeCards", hashMapOf<String, Any?>().apply {
                    put("familyUserId", UserConfigMMKV.getSelectedFamilyId())
                    put("mainUserId", user.uid)
                    put("healthCardBodyList", list)
                }, false, false, CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE)
                    .toParser(object : ResultBodyParser<Any>() {}).await()
                // RESULT_OK is set only after the post succeeds, which tells the caller the
                // arrangement changed.
                setResult(Activity.RESULT_OK)
                super.onBackPressedSupport()
            }, {
                // If saving fails, the activity still closes, without a result.
                super.onBackPressedSupport()
            }, {
                showProgressDialog(R.string.operating)
            }, {
                dismissProgressDialog()
            }
        )
    }

    /**
     * 只有两种状态，显示和隐藏
     */
    private fun refreshList() {
        // Without a logged-in user nothing is requested and the lists stay as they are.
        val user = UserConfigMMKV.getUser() ?: return
        execute(
            rxLifeScope, {
                // 每次再编辑都是实时的数据，不需要都用缓存数据
                val list =
                    getRequest(
                        "/user/home/getHealthCards", hashMapOf<String, Any?>().apply {
                            put("fetchHealth", false)
                            put("visible", 2)
                            put("familyUserId", UserConfigMMKV.getSelectedFamilyId())
                            put("mainUserId", user.uid)
                        }, false, true, CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE
                    ).toParser(object : ResultBodyArrayParser<CardModule>() {}).await()
                // An empty response shows the empty state and leaves the adapters holding whatever
                // they held before.
                if (list.isEmpty()) loadService.showCallback(ListEmptyCallback::class.java)
                else {
                    splitList(list)
                    loadService.showSuccess()
                }
            }, {
                showCenterToast(it.getErrorMsg())
                loadService.showCallback(ListErrorCallback::class.java)
            }, {
                // The loading view appears only when nothing is shown yet, so a pull-to-refresh
                // keeps the current rows visible.
                if (shownModuleAdapter.collection.isNullOrEmpty()) loadService.showCallback(ListLoadingCallback::class
                    .java)
            }, {
                // Runs whether the request succeeded or failed, so the pull-to-refresh spinner
                // always stops.
                refreshLayout.finishRefresh()
            }
        )
    }

    fun splitList(list: List<CardModule>) {
        // 所有的用户数据列表
        val shownList = list.filter { it.visible == 1 }.toMutableList()
        // Cards with any visible value other than 1 or 0 end up in neither list and are therefore
        // left out of the saved arrangement.
        val hiddenList = list.filter { it.visible == 0 }.toMutableList()

        shownModuleAdapter.setData(shownList)
        wrappedAdapter.notifyDataSetChanged()

        hiddenModuleAdapter.setData(hiddenList)
    }

    private fun combineListWithOrder(): List<CardModule>? {
        // At least one card must stay shown; an empty or null shown list triggers a toast and
        // cancels the save.
        val shownList = shownModuleAdapter.collection.takeIf { !it.isNullOrEmpty() } ?: run {
            showCenterToast(R.string.choose_one_at_least)
            return null
        }
        // The hidden list may be empty but must not be null.
        val hiddenList = hiddenModuleAdapter.collection ?: return null
        val resultList = mutableListOf<CardModule>().apply {
            addAll(shownList)
            addAll(hiddenList)
        }.onEachIndexed { index, cardModule ->
            cardModule.orderNum = index
            // These are the same objects the adapters display, so their images and names are
            // cleared in place as well, not just in the request body.
            cardModule.cardBg = null
            cardModule.cardImg = null
            cardModule.cardName = ""
            cardModule.cardSubName = ""
            cardModule.cardData = null
        }
        return resultList
    }


}
