/*
 * Binds each AlertSwitchConfig to a row that shows its name and an on/off toggle, and reports user
 * taps on the toggle through onToggleChanged. Rows for unsupported alerts get a disabled toggle
 * and half opacity.
 */
package com.mellabex.health.module.device

import android.content.Context
import com.zenlenix.jkit.UIKit
import com.zenlenix.jkit.adapter.BaseRecyclerAdapter
import com.zenlenix.jkit.adapter.ListAdapter
import com.mellabex.health.R
import com.mellabex.health.entity.AlertSwitchConfig
import kotlinx.android.synthetic.main.item_rv_complex_entrance.view.*

class AlertReminderAdapter(context: Context, collection: MutableList<AlertSwitchConfig>): ListAdapter<AlertSwitchConfig>(context, collection) {

    var onToggleChanged: ((AlertSwitchConfig, isOn: Boolean) -> Unit)? = null

    override fun setViewLayout(type: Int) = R.layout.item_rv_complex_entrance

    override fun fillContent(holder: BaseRecyclerAdapter.Holder, position: Int, entity: AlertSwitchConfig) {
        holder.containerView.functionTitle.setText(entity.name)
        UIKit.visible(holder.containerView.functionToggle)
        holder.containerView.functionToggle.isChecked = entity.isEnable
        holder.containerView.functionToggle.isEnabled = entity.isSupport
        // A click listener does not fire when isChecked is set during binding, which a
        // checked-change listener would. By the time it runs the switch has already flipped, so
        // the new state is passed on.
        holder.containerView.functionToggle.setOnClickListener {
            onToggleChanged?.invoke(entity, holder.containerView.functionToggle.isChecked)
        }

        holder.containerView.isEnabled = entity.isSupport
        holder.containerView.alpha = if (entity.isSupport) 1f else 0.5f
    }
}
