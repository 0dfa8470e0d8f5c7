/*
 * Feeds a two-level RecyclerView of device functions, where each DeviceFunctionGroup becomes a
 * header and its children become rows beneath it. Counts, ids and bound views are all read
 * straight from the items list by group and child position. That list must not change unless the
 * adapter is told. Taps on a row go to onItemClickBlock with both positions, and toggle changes go
 * to onToggleChanged with the DeviceFunction.
 */
package com.mellabex.health.module.device

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.view.isVisible
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractExpandableItemAdapter
import com.mellabex.health.R
import com.mellabex.health.entity.DeviceFunction
import com.mellabex.health.entity.DeviceFunctionGroup
import kotlinx.android.synthetic.main.item_rv_device_fun_child.view.*

class DeviceFunctionAdapter(private val items: MutableList<DeviceFunctionGroup>): AbstractExpandableItemAdapter<MyGroupViewHolder, MyChildViewHolder>() {

    // With stable ids the list relies on getGroupId and getChildId, so group ids and child ids
    // must be unique.
    init {
        setHasStableIds(true)
    }

    // 返回主组数量
    override fun getGroupCount(): Int {
        return items.size
    }

    // 我们这里返回每个主组下的子item数
    override fun getChildCount(groupPosition: Int): Int {
        return items[groupPosition].children.count()
    }

    // 获取主组下指定位置的GroupItemId,必须要唯一
    override fun getGroupId(groupPosition: Int): Long {
        return items[groupPosition].id
    }

    // 获取指定主组+下指定位置的childId,必须要唯一
    override fun getChildId(groupPosition: Int, childPosition: Int): Long {
        return items[groupPosition].children[childPosition].id
    }

    // 创建主组ViewHolder
    override fun onCreateGroupViewHolder(parent: ViewGroup, viewType: Int): MyGroupViewHolder {
        val v: View = LayoutInflater.from(parent.context).inflate(R.layout.item_rv_device_fun_group, parent, false)
        return MyGroupViewHolder(v)
    }

    // 创建子项组ViewHolder
    override fun onCreateChildViewHolder(parent: ViewGroup, viewType: Int): MyChildViewHolder {
        val v: View = LayoutInflater.from(parent.context).inflate(R.layout.item_rv_device_fun_child, parent, false)
        // The arrow visibility set here from viewType is overwritten on every bind from
        // hasSubMenu.
        v.findViewById<ImageView>(R.id.functionRightArrow).isVisible = (viewType == 1)
        return MyChildViewHolder(v)
    }

    // 绑定子项组ViewHolder 数据
    override fun onBindChildViewHolder(holder: MyChildViewHolder, groupPosition: Int, childPosition: Int, viewType: Int) {
        items[groupPosition].children[childPosition].run {
            holder.textView.setText(nameRes)
            holder.textView.alpha = if (isSupport) 1f else 0.5f
            holder.layout.functionToggle.isVisible = hasToggle
            // 先移除复用视图上的旧监听，避免设置状态时误触发
            holder.layout.functionToggle.setOnCheckedChangeListener(null)
            holder.layout.functionToggle.isChecked = toggleState
            // Attached only after isChecked is set, so binding itself never reports a change to
            // onToggleChanged.
            holder.layout.functionToggle.setOnCheckedChangeListener {
                    buttonView, isChecked ->
                onToggleChanged?.invoke(this, isChecked)
            }

            holder.layout.functionToggle.isEnabled = isSupport
            // A disabled row does not deliver clicks, so onItemClickBlock is not called for an
            // unsupported function.
            holder.layout.isEnabled = isSupport
            // The positions are captured at bind time, so they stay accurate only until the list
            // changes and the row is rebound.
            holder.layout.setOnClickListener {
                onItemClickBlock?.invoke(groupPosition, childPosition)
            }
            holder.layout.functionRightArrow.isVisible = hasSubMenu
        }
    }

    // 绑定主组ViewHolder数据
    override fun onBindGroupViewHolder(holder: MyGroupViewHolder, groupPosition: Int, viewType: Int) {
        items[groupPosition].run {
            holder.textView.setText(groupNameRes)
        }
    }

    // 控制主组展开或者收缩方法
    override fun onCheckCanExpandOrCollapseGroup(holder: MyGroupViewHolder, groupPosition: Int, x: Int, y: Int, expand: Boolean): Boolean {
        return false // 所有主组都不能收缩
    }

    // Both callbacks are optional; while they are null, taps and toggle changes are ignored.
    var onItemClickBlock: ((groupPos: Int, childPos: Int) -> Unit)? = null
    var onToggleChanged: ((DeviceFunction, isOn: Boolean) -> Unit)? = null
}
