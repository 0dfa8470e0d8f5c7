/*
 * Creates fragments and dialog fragments through reflection with optional arguments, and shows
 * alert, input and list dialogs from an activity, a fragment or a dialog fragment. Every show
 * helper builds the dialog, applies STYLE_NO_FRAME with DialogFragmentTheme, then calls show on
 * the host's fragment manager, tagged with the host's class simple name. Activities use
 * supportFragmentManager, while fragments and dialog fragments use parentFragmentManager, so the
 * new dialog is added next to the host rather than as its child. Two dialogs shown from the same
 * host class carry the same tag.
 */
package com.mellabex.health.tools

import android.text.Editable
import android.text.InputType
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import com.mellabex.health.R
import com.mellabex.health.common.AlertDialogFragment
import com.mellabex.health.common.CommonActivity
import com.mellabex.health.common.CommonDialogFragment
import com.mellabex.health.common.CommonFragment
import com.mellabex.health.common.InputDialogFragment
import com.mellabex.health.common.ListDialogFragment

/**
 * The reified T lets the no-argument constructor be called by reflection, so T needs a public
 * no-argument constructor or newInstance throws. Arguments are set only when at least one pair is
 * given, so a call with no pairs leaves arguments null. For example,
 * newFragment<SomeFragment>("id" to 5) yields a Bundle holding the Int 5 under "id". bundleOf
 * throws IllegalArgumentException for value types a Bundle cannot hold.
 */
inline fun <reified T : CommonFragment> newFragment(vararg args: Pair<String, Any?>): T {
    val fragment = T::class.java.newInstance()
    if (args.isNotEmpty()) fragment.arguments = bundleOf(*args)
    return fragment
}

inline fun <reified T : CommonDialogFragment> newDialogFragment(vararg args: Pair<String, Any?>): T {
    val fragment = T::class.java.newInstance()
    if (args.isNotEmpty()) fragment.arguments = bundleOf(*args)
    // setStyle must run before the dialog is created, so it is applied here, before any caller can
    // show the fragment.
    fragment.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogFragmentTheme)
    return fragment
}

/**
 * The message comes from a string resource. confirm and cancel default to empty lambdas, so either
 * button can be left without a handler.
 */
fun CommonActivity.newAlertDialog(
    messageRes: Int,
    confirm: () -> Unit = {},
    cancel: () -> Unit = {},
    yesRes: Int = R.string.confirm,
    noRes: Int = R.string.cancel,
): CommonDialogFragment {
    return AlertDialogFragment(messageRes, yesRes, noRes, confirm, cancel).apply {
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogFragmentTheme)
        show(this@newAlertDialog.supportFragmentManager, this@newAlertDialog.javaClass.simpleName)
    }
}

fun CommonActivity.newAlertDialog(
    message: String,
    confirm: () -> Unit = {},
    cancel: () -> Unit = {},
    yesRes: Int = R.string.confirm,
    noRes: Int = R.string.cancel,
): CommonDialogFragment {
    // 0 is passed in place of a message resource, and the text is supplied through setMessage.
    // setMessage is called before show.
    return AlertDialogFragment(0, yesRes, noRes, confirm, cancel).apply {
        setMessage(message)
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogFragmentTheme)
        show(this@newAlertDialog.supportFragmentManager, this@newAlertDialog.javaClass.simpleName)
    }
}

fun CommonFragment.newAlertDialog(
    messageRes: Int,
    confirm: () -> Unit = {},
    cancel: () -> Unit = {},
    yesRes: Int = R.string.confirm,
    noRes: Int = R.string.cancel,
): CommonDialogFragment {
    return AlertDialogFragment(messageRes, yesRes, noRes, confirm, cancel).apply {
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogFragmentTheme)
        // parentFragmentManager throws IllegalStateException if this fragment is not attached to a
        // fragment manager, so this helper only works while the host is attached.
        show(this@newAlertDialog.parentFragmentManager, this@newAlertDialog.javaClass.simpleName)
    }
}

fun CommonFragment.newAlertDialog(
    message: String,
    confirm: () -> Unit = {},
    cancel: () -> Unit = {},
    yesRes: Int = R.string.confirm,
    noRes: Int = R.string.cancel,
): CommonDialogFragment {
    return AlertDialogFragment(0, yesRes, noRes, confirm, cancel).apply {
        setMessage(message)
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogFragmentTheme)
        show(this@newAlertDialog.parentFragmentManager, this@newAlertDialog.javaClass.simpleName)
    }
}

/**
 * A dialog opened from another dialog uses that dialog's parent manager, so both dialogs sit in
 * the same manager.
 */
fun CommonDialogFragment.newAlertDialog(
    messageRes: Int,
    confirm: () -> Unit = {},
    cancel: () -> Unit = {},
    yesRes: Int = R.string.confirm,
    noRes: Int = R.string.cancel,
): CommonDialogFragment {
    return AlertDialogFragment(messageRes, yesRes, noRes, confirm, cancel).apply {
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogFragmentTheme)
        show(this@newAlertDialog.parentFragmentManager, this@newAlertDialog.javaClass.simpleName)
    }
}

/**
 * confirm receives the Editable from the input. By default the input is limited to a maxLength of
 * 30, uses plain text input, and places no digits restriction because digits is null.
 */
fun CommonActivity.newInputDialog(
    messageRes: Int,
    hintRes: Int,
    confirm: (Editable) -> Unit = {},
    cancel: () -> Unit = {},
    yesRes: Int = R.string.confirm,
    noRes: Int = R.string.cancel,
    defContent: String? = "",
    maxLength: Int = 30,
    inputType: Int = InputType.TYPE_CLASS_TEXT,
    digits: String? = null
): CommonDialogFragment {
    return InputDialogFragment(messageRes, hintRes, defContent, yesRes, noRes, maxLength, inputType, digits).apply {
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogFragmentTheme)
        show(this@newInputDialog.supportFragmentManager, this@newInputDialog.javaClass.simpleName)
        // The callbacks are assigned to the same instance after show is called. Because the show
        // transaction commits asynchronously, they are set before the dialog's view exists.
        confirmBlock = confirm
        cancelBlock = cancel
    }
}

fun CommonFragment.newInputDialog(
    messageRes: Int,
    hintRes: Int,
    confirm: (Editable) -> Unit = {},
    cancel: () -> Unit = {},
    yesRes: Int = R.string.confirm,
    noRes: Int = R.string.cancel,
    defContent: String? = "",
    maxLength: Int = 30,
    inputType: Int = InputType.TYPE_CLASS_TEXT,
    digits: String? = null
): CommonDialogFragment {
    return InputDialogFragment(messageRes, hintRes, defContent, yesRes, noRes, maxLength, inputType, digits).apply {
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogFragmentTheme)
        show(this@newInputDialog.parentFragmentManager, this@newInputDialog.javaClass.simpleName)
        confirmBlock = confirm
        cancelBlock = cancel
    }
}

/**
 * Unlike the activity and fragment variants, defContent here is a non-null String, so callers
 * cannot pass null.
 */
fun CommonDialogFragment.newInputDialog(
    messageRes: Int,
    hintRes: Int,
    confirm: (Editable) -> Unit = {},
    cancel: () -> Unit = {},
    yesRes: Int = R.string.confirm,
    noRes: Int = R.string.cancel,
    defContent: String = "",
    maxLength: Int = 30,
    inputType: Int = InputType.TYPE_CLASS_TEXT,
    digits: String? = null
): CommonDialogFragment {
    return InputDialogFragment(messageRes, hintRes, defContent, yesRes, noRes, maxLength, inputType, digits).apply {
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogFragmentTheme)
        show(this@newInputDialog.parentFragmentManager, this@newInputDialog.javaClass.simpleName)
        confirmBlock = confirm
        cancelBlock = cancel
    }
}

/**
 * itemClickBlock is called with an Int, and convertBlock maps each element of mutableList to the
 * String the list shows. The list is passed straight to the dialog.
 */
fun <T> CommonActivity.newListDialog(
    mutableList: List<T>,
    itemClickBlock: (Int) -> Unit,
    convertBlock: (T) -> String
): CommonDialogFragment {
    return ListDialogFragment(mutableList, itemClickBlock, convertBlock).apply {
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogFragmentTheme)
        show(this@newListDialog.supportFragmentManager, this@newListDialog.javaClass.simpleName)
    }
}

fun <T> CommonFragment.newListDialog(
    mutableList: List<T>,
    itemClickBlock: (Int) -> Unit,
    convertBlock: (T) -> String
): CommonDialogFragment {
    return ListDialogFragment(mutableList, itemClickBlock, convertBlock).apply {
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogFragmentTheme)
        show(this@newListDialog.parentFragmentManager, this@newListDialog.javaClass.simpleName)
    }
}

fun <T> CommonDialogFragment.newListDialog(
    mutableList: List<T>,
    itemClickBlock: (Int) -> Unit,
    convertBlock: (T) -> String
): CommonDialogFragment {
    return ListDialogFragment(mutableList, itemClickBlock, convertBlock).apply {
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogFragmentTheme)
        show(this@newListDialog.parentFragmentManager, this@newListDialog.javaClass.simpleName)
    }
}
