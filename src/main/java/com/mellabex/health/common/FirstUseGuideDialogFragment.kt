/*
 * A full-screen, non-cancelable walkthrough that shows six step layouts one at a time. The
 * companion's show creates the dialog, stores the two callbacks on it and then displays it. Each
 * tap on the next button moves showIndex forward and makes only the matching step visible.
 * Reaching the last step runs the step callback and relabels the button. Tapping past the last
 * step, or tapping the step-6 close button, runs onFinish and dismisses the dialog.
 */
package com.mellabex.health.common

import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.google.android.material.button.MaterialButton
import com.mellabex.health.R

class FirstUseGuideDialogFragment : CommonDialogFragment() {
    // Guide step layouts, shown one at a time
    private val guideList by lazy {
        listOf<ViewGroup?>(getView()?.findViewById(R.id.guideStep1),
            getView()?.findViewById(R.id.guideStep2),
            getView()?.findViewById(R.id.guideStep3),
            getView()?.findViewById(R.id.guideStep4),
            getView()?.findViewById(R.id.guideStep5),
            getView()?.findViewById(R.id.guideStep6))
    }

    private var showIndex = 0
    private var action: (() -> Unit)? = null
    private var onFinish: (() -> Unit)? = null
    override fun onStart() {
        super.onStart()
        val window = dialog?.window ?: return
        window.setLayout(GlobalVar.obtain().screenWith, GlobalVar.obtain().screenHeight)
        // Turning off cancel means back presses and outside taps do nothing, so only the two
        // buttons can end the guide.
        isCancelable = false
    }

    override fun bindEvent() {
        requireView().findViewById<View>(R.id.nextStep).setOnClickListener {
            // Trace with six steps: a tap at index 4 gives 5, which equals size-1, so action runs
            // and the button shows to_guanbi. A tap at index 5 gives 6, which is at least size, so
            // onFinish runs and the dialog closes.
            showIndex ++
            if (showIndex >= guideList.size) {
                onFinish?.invoke()
                dismiss()
            } else {
                if (showIndex == guideList.size - 1) {
                    action?.invoke()
                }
                requireView().findViewById<MaterialButton>(R.id.nextStep).setText(if (showIndex == guideList.size - 1) R.string.to_guanbi else R.string.next_step)
                guideList.forEachIndexed { index, viewGroup ->
                    viewGroup!!.visibility = if (index == showIndex) View.VISIBLE else View.GONE
                }
            }
        }
        requireView().findViewById<View>(R.id.step6Close).setOnClickListener {
            onFinish?.invoke()
            dismiss()
        }
    }

    override fun setViewLayout(): Int {
        return R.layout.dialog_fragment_first_use_guide
    }

    companion object {
        fun show(fragmentManager: FragmentManager,
                 actionAfterStep: (() -> Unit)? = null,
                 onFinish: (() -> Unit)? = null
        ) {
            // The callbacks are assigned directly on the new instance before show, so they are in
            // place by the time bindEvent's listeners can fire.
            val dialog = FirstUseGuideDialogFragment::class.java.newInstance()
            dialog.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogFragmentTheme)
            dialog.action = actionAfterStep
            dialog.onFinish = onFinish
            dialog.show(fragmentManager, null)
        }
    }
}
