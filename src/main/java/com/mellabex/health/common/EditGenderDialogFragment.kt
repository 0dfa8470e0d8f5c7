/*
 * Shows a dialog with two picture buttons for choosing a gender, coded 1 for male and 0 for
 * female, and passes the choice to onConfirmBlock. defaultSelect holds both the opening choice and
 * the current one. initialize applies it, each tap rewrites it through onMaleClick or
 * onFemaleClick, and confirm reads it. The two click helpers mirror each other: each enlarges and
 * outlines the chosen image and shrinks and clears the other.
 */
package com.mellabex.health.common

import android.animation.Animator
import android.view.View
import android.view.ViewGroup
import androidx.transition.TransitionManager
import com.google.android.material.imageview.ShapeableImageView
import com.zenlenix.jkit.UIKit
import com.mellabex.health.R

class EditGenderDialogFragment : CommonDialogFragment() {

    /**
     * Receives 1 or 0 on confirm; it is not called when no choice was made.
     */
    var onConfirmBlock: ((Int) -> Unit)? = null
    /**
     * -1 means no choice; any value other than 1 or 0 leaves both images as the layout draws them.
     */
    var defaultSelect = -1
    override fun setViewLayout(): Int {
        return R.layout.dialog_fragment_edit_gender
    }

    override fun initialize() {
        if(defaultSelect == 1) {
            onMaleClick()
        } else if(defaultSelect == 0) {
            onFemaleClick()
        }
    }

    override fun bindEvent() {
        view!!.findViewById<View>(R.id.male).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                onMaleClick()
            }
        })
        view!!.findViewById<View>(R.id.female).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                onFemaleClick()
            }

        })
        view!!.findViewById<View>(R.id.cancel).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dismiss()
            }
        })
        view!!.findViewById<View>(R.id.confirm).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // With no choice made, confirm closes the dialog just as cancel does, without
                // invoking the callback.
                if(defaultSelect == 1 || defaultSelect == 0) {
                    onConfirmBlock?.invoke(defaultSelect)
                    dismiss()
                } else {
                    dismiss()
                }
            }
        })
    }

    private fun onMaleClick() {
        defaultSelect = 1
        // Starts a delayed transition on constraintLayout so the view changes made right after it
        // are animated.
        TransitionManager.beginDelayedTransition(view!!.findViewById<ViewGroup>(R.id.constraintLayout))
        view!!.findViewById<ShapeableImageView>(R.id.male).animate()
            .setDuration(300).scaleX(1F).scaleY(1F).setListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {
                }

                override fun onAnimationEnd(animation: Animator) {
                }

                override fun onAnimationCancel(animation: Animator) {
                }

                override fun onAnimationRepeat(animation: Animator) {
                }
            })
        // The chosen image gets a stroke of UIKit.getDp(3F), and the other image's stroke is set
        // to 0 below.
        view!!.findViewById<ShapeableImageView>(R.id.male).strokeWidth = UIKit.getDp(3F)
        view!!.findViewById<ShapeableImageView>(R.id.female).animate()
            .setDuration(300).scaleX(0.8F).scaleY(0.8F).setListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {
                }

                override fun onAnimationEnd(animation: Animator) {
                }

                override fun onAnimationCancel(animation: Animator) {
                }

                override fun onAnimationRepeat(animation: Animator) {
                }
            })
        view!!.findViewById<ShapeableImageView>(R.id.female).strokeWidth = 0F
    }

    private fun onFemaleClick() {
        // Follows the same steps as onMaleClick with the two images' roles swapped, so the female
        // image ends at full size with the stroke.
        defaultSelect = 0
        TransitionManager.beginDelayedTransition(view!!.findViewById<ViewGroup>(R.id.constraintLayout))
        view!!.findViewById<ShapeableImageView>(R.id.female).animate()
            .setDuration(300).scaleX(1F).scaleY(1F).setListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {
                }

                override fun onAnimationEnd(animation: Animator) {
                }

                override fun onAnimationCancel(animation: Animator) {
                }

                override fun onAnimationRepeat(animation: Animator) {
                }
            })
        view!!.findViewById<ShapeableImageView>(R.id.female).strokeWidth = UIKit.getDp(3F)
        view!!.findViewById<ShapeableImageView>(R.id.male).animate()
            .setDuration(300).scaleX(0.8F).scaleY(0.8F).setListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {
                }

                override fun onAnimationEnd(animation: Animator) {
                }

                override fun onAnimationCancel(animation: Animator) {
                }

                override fun onAnimationRepeat(animation: Animator) {
                }
            })
        view!!.findViewById<ShapeableImageView>(R.id.male).strokeWidth = 0F
    }


}
