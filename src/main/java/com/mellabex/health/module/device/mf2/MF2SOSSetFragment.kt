/*
 * Shows, edits and saves up to three SOS phone numbers for the watch handled by the host
 * UserWatchInfoActivity. doExtra splits the activity's cached mf2Setting.sos string on commas into
 * WatchContact rows in the adapter. The add/edit dialog and the action menu change those rows only
 * on screen. The save button joins the numbers back with commas, sends them through
 * MF2NetworkService.setSos and, if that succeeds, writes the same string back into the cache
 * before popping with RESULT_OK. initialize has to run before bindEvent and doExtra, because both
 * use the lateinit adapter and loadService it assigns.
 */
package com.mellabex.health.module.device.mf2

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.rxLifeScope
import androidx.recyclerview.widget.RecyclerView
import com.zenlenix.jkit.ToastKit
import com.zenlenix.jkit.UIKit
import com.zenlenix.jkit.adapter.BaseRecyclerAdapter
import com.zenlenix.jkit.adapter.ListAdapter
import com.zenlenix.loadinglayout.LoadService
import com.zenlenix.loadinglayout.LoadSir
import com.mellabex.health.R
import com.mellabex.health.common.CommonFragment
import com.mellabex.health.common.ListDialogFragment
import com.mellabex.health.entity.WatchContact
import com.mellabex.health.loadsir.ListEmptyCallback
import com.mellabex.health.module.device.UserWatchInfoActivity
import com.mellabex.health.network.execute
import com.mellabex.health.tools.forString
import com.mellabex.health.tools.newAlertDialog

class MF2SOSSetFragment : CommonFragment() {

    companion object {
        /**
         * Each row always shows the SOS flag, and a tap on the more button hands the row's index
         * to onActionMoreBlock.
         */
        class IW36ContactAdapter(context: Context) : ListAdapter<WatchContact>(context) {

            var onActionMoreBlock: ((Int) -> Unit)? = null

            override fun fillContent(holder: BaseRecyclerAdapter.Holder, position: Int, entity: WatchContact) {
                holder.containerView?.findViewById<View>(R.id.sosFlag)!!.visibility = View.VISIBLE
                holder.containerView?.findViewById<TextView>(R.id.contactName)!!.text =
                    entity.contactName
                holder.containerView?.findViewById<TextView>(R.id.contactNumber)!!.text =
                    entity.contactPhone
                holder.containerView?.findViewById<View>(R.id.moreAction)!!.setOnClickListener {
                    // The position is read when the tap happens, not captured at bind time, so it
                    // stays correct after rows above it are added or removed.
                    onActionMoreBlock?.invoke(holder.bindingAdapterPosition)
                }
            }

            override fun setViewLayout(type: Int) = R.layout.item_rv_f_series_contact

        }
    }

    /**
     * The host must be a UserWatchInfoActivity; any other host throws ClassCastException the first
     * time this is used.
     */
    internal val aty by lazy { supportActivity as UserWatchInfoActivity }
    private val familyUserId by lazy { aty.userId }

    lateinit var adapter: IW36ContactAdapter
    lateinit var loadService: LoadService<Any>

    override fun setViewLayout() = R.layout.fragment_mf2_sos_set

    override fun initialize() {
        setAppBarTitle(R.string.sos_num)
        setAppBarOptionButton(R.drawable.ic_add)

        adapter = IW36ContactAdapter(supportActivity)
        requireView().findViewById<RecyclerView>(R.id.contactList).also {
            it.adapter = adapter
        }

        // LoadSir wraps the list so it can switch between the rows and an empty view. The empty
        // view's action button is hidden because contacts are added from the app bar button.
        loadService = LoadSir.getDefault().register(requireView().findViewById<View>(R.id.contactList)).also {
            it.setCallBack(ListEmptyCallback::class.java) { _, view ->
                UIKit.gone(view.findViewById<TextView>(R.id.action))
            }
        }
    }

    override fun bindEvent() {
        requireView().findViewById<View>(R.id.appBarLeftButton).setOnClickListener {
            supportActivity.onBackPressedSupport()
        }
        requireView().findViewById<View>(R.id.appBarRightButton).setOnClickListener {
            showAddOrEditContactDialog(null)
        }
        adapter.onActionMoreBlock = { position ->
            val item = adapter.getItem(position)
            showActionMenu(item, position)
        }
        requireView().findViewById<View>(R.id.saveSetting).setOnClickListener {
            execute(rxLifeScope, {
                // A null collection saves as an empty string, which clears every number.
                val safeList = adapter.collection ?: arrayListOf()

                // Saved the way doExtra reads it back: the numbers joined by commas.
                val sos = safeList.joinToString(",") { it.contactPhone ?: "" }
                // On failure the cached setting is left unchanged and the fragment stays open.
                if (!MF2NetworkService.setSos(sos)) {
                    ToastKit.show(R.string.set_failed)
                    return@execute
                }
                // Keeping the cache in step means doExtra shows the saved numbers when this screen
                // is opened again.
                aty.mf2Setting?.sos = sos

                ToastKit.show(R.string.save_successful)
                setFragmentResult(Activity.RESULT_OK, null)
                pop()
            }, null, onStart = {
                showProgressDialog(R.string.operating)
            }, onFinally = {
                dismissProgressDialog()
            })
        }
    }

    override fun doExtra() {
        execute(rxLifeScope, {
            val setting = aty.mf2Setting?.sos ?: ""
            // For example, "123,456" gives two rows. An empty string gives one row with a blank
            // phone, which is why the check below needs at least one non-blank number before it
            // shows the list.
            val settings = setting.split(",")
                .map { WatchContact("", it, true) }
            if (settings.isNotEmpty() && settings.any { !it.contactPhone.isNullOrEmpty() }) {
                loadService.showSuccess()
                adapter.setData(settings.toMutableList())
            } else {
                loadService.showCallback(ListEmptyCallback::class.java)
            }
        }, { }, onStart = {
            showProgressDialog(R.string.loading)
        }, onFinally = {
            dismissProgressDialog()
        })
    }

    private fun showAddOrEditContactDialog(c: WatchContact?) {
        if (c == null) {
            // Only new contacts count against the limit of three; editing an existing one skips
            // this check.
            if ((adapter.collection?.size ?: 0) >= 3) {
                ToastKit.show("最多只能添加3个SOS号码")
                return
            }
        }

        MF2AddContactDialogFragment().apply {
            setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogFragmentTheme)
            contact = c
            onContactChangedBlock = {
                adapter.notifyDataSetChanged()
            }
            // New contacts go at the end, and showSuccess replaces the empty view if it was
            // showing.
            onContactCreatedBlock = { contact ->
                adapter.addData(adapter.itemCount, listOf(contact))
                loadService.showSuccess()
            }
        }.show(parentFragmentManager, null)
    }

    private fun showActionMenu(contact: WatchContact, position: Int) {
        // Items 0, 1 and 2 become edit, delete and cancel. Cancel has no branch, so choosing it
        // only closes the menu.
        ListDialogFragment(arrayListOf(0, 1, 2), { which ->
            when (which) {
                0 -> {
                    showAddOrEditContactDialog(contact)
                }
                1 -> {
                    newAlertDialog(R.string.sure_to_delete_contact, {
                        // Deleting changes only the on-screen list; the watch keeps the number
                        // until the user presses save.
                        adapter.removeData(contact)
                        adapter.notifyItemRangeChanged(position, 1)
                        // Once the last row is deleted, the empty view comes back.
                        if (adapter.itemCount <= 0) {
                            loadService.showCallback(ListEmptyCallback::class.java)
                        }
                    })
                }
            }
        }, { item ->
            when (item) {
                0 -> forString(R.string.edit)
                1 -> forString(R.string.delete)
                else -> forString(R.string.cancel)
            }
        }).apply {
            setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogFragmentTheme)
        }.show(parentFragmentManager, javaClass.simpleName)
    }
}
