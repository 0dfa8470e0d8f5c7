/*
 * Shows a watch's contact list, lets the user add, edit and delete entries, and sends the result
 * to the watch. doExtra parses the comma-separated phl setting of the host activity into
 * JiAiSeriesContact items and loads them into the adapter. The action menu and the add/edit dialog
 * change the adapter in place, and the save button sends the adapter's collection through
 * JiAiFSeriesNetworkService.setWhiteListContact. The adapter and loadService are lateinit fields
 * set in initialize, so bindEvent and doExtra must not run before it.
 */
package com.mellabex.health.module.device.l18mf5

import android.content.Context
import android.view.View
import android.widget.TextView

import androidx.fragment.app.DialogFragment
import androidx.lifecycle.rxLifeScope
import androidx.recyclerview.widget.RecyclerView

import com.zenlenix.jkit.adapter.BaseRecyclerAdapter
import com.zenlenix.jkit.adapter.ListAdapter
import com.zenlenix.loadinglayout.LoadService
import com.zenlenix.loadinglayout.LoadSir
import com.mellabex.health.R
import com.mellabex.health.common.CommonFragment
import com.mellabex.health.common.ListDialogFragment
import com.mellabex.health.entity.JiAiSeriesContact
import com.mellabex.health.loadsir.ListEmptyCallback
import com.mellabex.health.module.device.UserWatchInfoActivity
import com.mellabex.health.network.execute
import com.mellabex.health.tools.addPaddingItemDecoration
import com.mellabex.health.tools.decodeUnicode
import com.mellabex.health.tools.forString
import com.mellabex.health.tools.newAlertDialog
import com.mellabex.health.tools.showCenterToast

class JiAiFSeriesContactFragment : CommonFragment() {

    /**
     * The cast throws if the fragment is hosted by any other activity; being lazy, it is only
     * checked when doExtra first reads l18Setting.
     */
    private val aty: UserWatchInfoActivity by lazy {
        supportActivity as UserWatchInfoActivity
    }

    private lateinit var adapter: JSeriesContactAdapter

    private lateinit var loadService: LoadService<Any>

    override fun initialize() {
        setAppBarTitle(R.string.watch_contact_list)
        setAppBarOptionButton(R.drawable.ic_add)

        adapter = JSeriesContactAdapter(supportActivity)
        requireView().findViewById<RecyclerView>(R.id.contactRecyclerView).adapter = adapter
        requireView().findViewById<RecyclerView>(R.id.contactRecyclerView).addPaddingItemDecoration()

        // Registering the RecyclerView lets loadService swap it for the empty-list view, whose
        // action button is relabelled here to open the add dialog.
        loadService = LoadSir.default.register(requireView().findViewById<RecyclerView>(R.id.contactRecyclerView))
        loadService.setCallBack(ListEmptyCallback::class.java) { _, view ->
            view.findViewById<TextView>(R.id.action).run {
                setText(R.string.to_add_contact)
                setOnClickListener {
                    showAddOrEditContactDialog()
                }
            }
        }
    }

    override fun bindEvent() {
        requireView().findViewById<View>(R.id.appBarLeftButton)
            .setOnClickListener {
                supportActivity.onBackPressedSupport()
            }

        requireView().findViewById<View>(R.id.appBarRightButton)
            .setOnClickListener {
                // Adding is refused once the list already holds 10 contacts, so at most 10 can be
                // added through this button.
                if (adapter.itemCount >= 10) {
                    showCenterToast(R.string.jiai_contact_limit)
                    return@setOnClickListener
                }

                showAddOrEditContactDialog()
            }

        adapter.onActionMoreBlock = { position ->
            showActionMenu(adapter.getItem(position), position)
        }

        requireView().findViewById<View>(R.id.saveSetting).setOnClickListener {
            // This check refuses only more than 10 contacts, so a list of exactly 10 is still
            // saved.
            if (adapter.itemCount > 10) {
                showCenterToast(R.string.jiai_contact_limit)
                return@setOnClickListener
            }

            // The toast and pop run only after setWhiteListContact returns, and the last two
            // lambdas show and dismiss the progress dialog around the request.
            execute(rxLifeScope, {
                // A null collection is sent as an empty list.
                val contacts = adapter.collection.orEmpty()
                JiAiFSeriesNetworkService.setWhiteListContact(contacts)
                showCenterToast(R.string.save_successful)
                pop()
            }, null, {
                showProgressDialog(R.string.operating)
            }, {
                dismissProgressDialog()
            })
        }
    }

    override fun doExtra() {
        // The setting stores pairs of values: phone number followed by its encoded name
        val values = aty.l18Setting?.phl
            .orEmpty()
            .split(",")
        val contacts = mutableListOf<JiAiSeriesContact>()

        // An odd number of values cannot be split into pairs, so the whole setting is ignored and
        // no contacts are shown. For example, "111,A,222,B" splits into 4 values and gives (A,
        // 111) and (B, 222).
        if (values.size % 2 == 0) {
            var index = 0
            // Stopping at size - 1 keeps index + 1, the name of each pair, in range.
            while (index < values.size - 1) {
                val contact = JiAiSeriesContact(
                    name = values[index + 1].decodeUnicode(),
                    phone = values[index]
                )
                contacts.add(
                    contact
                )
                index += 2
            }
        }

        adapter.setData(contacts)

        // With nothing parsed, the empty view with its add button replaces the list.
        if (adapter.itemCount == 0) {
            loadService.showCallback(ListEmptyCallback::class.java)
        } else {
            loadService.showSuccess()
        }
    }

    private fun showActionMenu(contact: JiAiSeriesContact, position: Int) {
        // Items 0, 1 and 2 are labelled edit, delete and cancel. Choosing 2 matches no branch in
        // the click handler, so it only closes the menu.
        ListDialogFragment(
            arrayListOf(0, 1, 2),
            {
                when (it) {
                    0 -> showAddOrEditContactDialog(contact)
                    1 -> {
                        newAlertDialog(R.string.sure_to_delete_contact, {
                            adapter.removeData(contact)
                            adapter.notifyItemRangeChanged(position, 1)
                            // After deleting the last contact, the empty view is shown again.
                            if (adapter.collection.isNullOrEmpty()) {
                                loadService.showCallback(ListEmptyCallback::class.java)
                            }
                        })
                    }
                }
            },
            {
                when (it) {
                    0 -> forString(R.string.edit)
                    1 -> forString(R.string.delete)
                    else -> forString(R.string.cancel)
                }
            }
        ).also {
            it.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogFragmentTheme)
            it.show(parentFragmentManager, javaClass.simpleName)
        }
    }

    private fun showAddOrEditContactDialog(contact: JiAiSeriesContact? = null) {
        // Creating the dialog by reflection needs a public no-argument constructor. Passing no
        // contact leaves the field null.
        JiAiFSeriesAddContactDialog::class.java.newInstance().also {
            it.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogFragmentTheme)
            it.contact = contact
            // A created contact is copied into a new JiAiSeriesContact, appended to the adapter
            // and makes the list visible.
            it.onContactCreatedBlock = {
                val jiAiContact = JiAiSeriesContact(
                    name = it.name,
                    phone = it.phone
                )

                adapter.addData(jiAiContact)
                loadService.showSuccess()
            }
            // An edit only re-renders every row and re-checks whether the list is empty. No item
            // is replaced here.
            it.onContactChangedBlock = {
                adapter.notifyDataSetChanged()
                if (adapter.collection.isNullOrEmpty()) {
                    loadService.showCallback(ListEmptyCallback::class.java)
                } else {
                    loadService.showSuccess()
                }
            }
        }.show(parentFragmentManager, null)
    }

    override fun setViewLayout(): Int {
        return R.layout.fragment_jiai_series_contact
    }

    companion object {
        /**
         * Each row shows a name and phone number, and its more button reports the row's position
         * to onActionMoreBlock.
         */
        class JSeriesContactAdapter(context: Context) : ListAdapter<JiAiSeriesContact>(context, null) {
            var onActionMoreBlock: ((Int) -> Unit)? = null

            override fun setViewLayout(type: Int): Int {
                return R.layout.item_rv_f_series_contact
            }

            override fun fillContent(holder: BaseRecyclerAdapter.Holder, position: Int, entity: JiAiSeriesContact) {
                // The !! throws if the holder has no container view or the layout lacks this view.
                holder.containerView?.findViewById<TextView>(R.id.contactName)!!.run {
                    text = entity.name
                }

                holder.containerView?.findViewById<TextView>(R.id.contactNumber)!!.run {
                    text = entity.phone
                }

                holder.containerView?.findViewById<View>(R.id.moreAction)!!.run {
                    setOnClickListener {
                        // The position passed is the one captured when this row was last bound.
                        onActionMoreBlock?.invoke(position)
                    }
                }
            }
        }
    }
}
