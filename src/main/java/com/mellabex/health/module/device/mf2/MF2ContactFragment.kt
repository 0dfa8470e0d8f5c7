/*
 * Shows, edits and saves the contact list of an MF2 watch for the hosting UserWatchInfoActivity.
 * Contacts are parsed from the activity's mf2Setting phlList when the fragment starts. They live
 * only in the adapter while the user adds, edits or deletes them, and are sent to the watch only
 * when the save button is pressed. The adapter collection is the shared state: the action menu,
 * the add/edit dialog and save all read or change it, and each change switches loadService between
 * the list and its empty view. initialize must run before bindEvent and doExtra, because both use
 * the lateinit adapter and loadService it creates.
 */
package com.mellabex.health.module.device.mf2

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.rxLifeScope
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonParser
import com.zenlenix.jkit.JsonKit
import com.zenlenix.jkit.ToastKit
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
import com.mellabex.health.tools.addPaddingItemDecoration
import com.mellabex.health.tools.decodeUnicode
import com.mellabex.health.tools.forString
import com.mellabex.health.tools.newAlertDialog

// MF2 手表联系人列表
class MF2ContactFragment : CommonFragment() {

	/**
	 * Lazy cast, so it is checked only on first use. It throws if the fragment sits in any other
	 * activity.
	 */
	private val aty by lazy { supportActivity as UserWatchInfoActivity }
	private val familyUserId by lazy { aty.userId }
	private lateinit var adapter: ContactAdapter
	private lateinit var loadService: LoadService<Any>

	companion object {
		// The more button on each row reports its index through onActionMoreBlock, which bindEvent
		// points at the action menu.
		class ContactAdapter(context: Context) : ListAdapter<WatchContact>(context, null) {

			var onActionMoreBlock: ((Int) -> Unit)? = null

			override fun setViewLayout(type: Int): Int {
				return R.layout.item_rv_f_series_contact
			}

			override fun fillContent(holder: BaseRecyclerAdapter.Holder, position: Int, entity: WatchContact) = holder.run {
				containerView!!.findViewById<View>(R.id.sosFlag).visibility = if (entity.sosFlag) View.VISIBLE else View.GONE
				containerView!!.findViewById<TextView>(R.id.contactName).text = entity.contactName
				containerView!!.findViewById<TextView>(R.id.contactNumber).text = entity.contactPhone

				// The position is read at click time rather than at bind time, so it stays correct
				// after earlier rows are removed.
				containerView!!.findViewById<View>(R.id.moreAction).setOnClickListener {
					onActionMoreBlock?.invoke(holder.bindingAdapterPosition)
				}
			}
		}
	}

	override fun setViewLayout(): Int = R.layout.fragment_mf2_contact

	override fun initialize() {
		setAppBarTitle(R.string.watch_contact_list)
		setAppBarOptionButton(R.drawable.ic_add)

		adapter = ContactAdapter(supportActivity)
		requireView().findViewById<RecyclerView>(R.id.contactList).addPaddingItemDecoration()
		requireView().findViewById<RecyclerView>(R.id.contactList).adapter = adapter

		// Registering wraps the RecyclerView so that the empty-state layout can replace it. That
		// layout's action button opens the add dialog.
		loadService = LoadSir.getDefault().register(requireView().findViewById<View>(R.id.contactList))
		loadService.setCallBack(ListEmptyCallback::class.java) { _, v ->
			v.findViewById<TextView>(R.id.action).setText(R.string.to_add_contact)
			v.findViewById<TextView>(R.id.action).setOnClickListener {
				showAddOrEditContactDialog(null)
			}
		}
	}

	override fun bindEvent() {
		requireView().findViewById<View>(R.id.collapseAppBarLeftButton).setOnClickListener {
			supportActivity.onBackPressed()
		}

		requireView().findViewById<View>(R.id.collapseAppBarRightButton).setOnClickListener {
			showAddOrEditContactDialog(null)
		}

		adapter.onActionMoreBlock = {
			showActionMenu(adapter.getItem(it), it)
		}

		requireView().findViewById<View>(R.id.saveSetting).setOnClickListener {
			saveContacts()
		}
	}

	override fun doExtra() {
		loadContacts()
	}

	private fun loadContacts() {
		execute(rxLifeScope, {
			val eArray = kotlin.runCatching {
				// The `!!` throws when the setting or list is null. runCatching turns that, or
				// malformed JSON, into an empty list, so the empty view appears instead of a
				// crash.
				val jsonArray = JsonParser.parseString(aty.mf2Setting?.phlList!!).asJsonArray
				val result = ArrayList<String>()
				jsonArray.forEach {
					result.add(JsonKit.getInstance().fromJson(it, String::class.java))
				}
				result
			}.getOrDefault(listOf())
			val list = mutableListOf<WatchContact>()
			eArray.forEach {
				// 每项格式：号码,名称(unicode 编码),SOS 标记
				val array = it.split(",")
				// Entries without exactly three fields are skipped. For example,
				// "number,encodedName,1" becomes WatchContact(decodeUnicode(encodedName), number,
				// true). A third field of "0", or of anything other than "1", gives false.
				if (array.size != 3) return@forEach
				list.add(WatchContact(decodeUnicode(array[1]), array[0], "1" == array[2]))
			}

			adapter.setData(list)
			if (list.isEmpty()) {
				loadService.showCallback(ListEmptyCallback::class.java)
			} else {
				loadService.showSuccess()
			}
		}, null, { showProgressDialog(R.string.loading) }, { dismissProgressDialog() })
	}

	private fun saveContacts() {
		execute(rxLifeScope, {
			val array = adapter.collection?.map(WatchContact::toCmd)
			array?.run {
				// On failure the block returns before pop, so the screen stays open for a retry.
				if (!MF2NetworkService.setPhlList(array)) {
					ToastKit.show(R.string.set_failed)
					return@execute
				}
				// Writing the sent list back keeps the activity's copy in step with the watch.
				aty.mf2Setting?.phlList = JsonKit.parseToJson(this)
			}
			ToastKit.show(R.string.save_successful)
			// The result is set before pop so that the previous screen learns the settings
			// changed.
			setFragmentResult(Activity.RESULT_OK, null)
			pop()
		}, null, {
			showProgressDialog(R.string.operating)
		}, {
			dismissProgressDialog()
		})
	}

	private fun showActionMenu(contact: WatchContact, position: Int) {
		// Items 0, 1 and 2 are labelled edit, delete and cancel. Cancel has no branch, so choosing
		// it only closes the menu.
		ListDialogFragment(arrayListOf(0, 1, 2), {
			when (it) {
				0 -> showAddOrEditContactDialog(contact)

				1 -> newAlertDialog(R.string.sure_to_delete_contact, {
					adapter.removeData(contact)
					adapter.notifyItemRangeChanged(position, 1)

					// Deletion is local until save. Removing the last contact brings back the
					// empty view.
					if (adapter.collection.isNullOrEmpty()) {
						loadService.showCallback(ListEmptyCallback::class.java)
					}
				})
			}
		}, {
			when (it) {
				0 -> forString(R.string.edit)
				1 -> forString(R.string.delete)
				else -> forString(R.string.cancel)
			}
		}).apply {
			setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogFragmentTheme)
		}.show(parentFragmentManager, javaClass.simpleName)
	}

	private fun showAddOrEditContactDialog(c: WatchContact?) {
		// The limit applies only to adding. With 10 contacts, add shows a toast, while editing
		// stays allowed. With 9 contacts, the dialog opens.
		if (c == null && (adapter.collection?.size ?: 0) >= 10) {
			ToastKit.show(R.string.jiai_contact_limit)
			return
		}

		MF2AddContactDialogFragment().apply {
			setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogFragmentTheme)
			// A null contact opens the dialog in create mode. Edits redraw the whole list and
			// recheck emptiness, while a created contact is appended at the end.
			this.contact = c
			onContactChangedBlock = {
				adapter.notifyDataSetChanged()
				if (adapter.collection.isNullOrEmpty()) {
					loadService.showCallback(ListEmptyCallback::class.java)
				} else {
					loadService.showSuccess()
				}
			}
			onContactCreatedBlock = {
				adapter.addData(adapter.itemCount, listOf(it))
				loadService.showSuccess()
			}
		}.show(parentFragmentManager, null)
	}
}
