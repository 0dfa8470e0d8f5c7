/*
 * Shows a dialog pinned to the bottom of the screen with one wheel of radii from 200 to 2000 in
 * steps of 50, and returns the chosen value through a callback. show stores the callback and the
 * opening radius. initialize fills and positions the wheel, and the wheel listener keeps radius in
 * step with the selection so that confirm reports the last value picked.
 */
package com.mellabex.health.common

import android.view.Gravity
import android.view.View
import com.bigkoo.pickerview.adapter.ArrayWheelAdapter
import com.contrarywind.view.WheelView
import androidx.fragment.app.FragmentManager
import com.mellabex.health.R

class DistancePickerDialogFragment : CommonDialogFragment() {

    override fun onStart() {
        super.onStart()
        dialog?.window?.apply {
            setLayout(GlobalVar.obtain().screenWith, attributes.height)
            setGravity(Gravity.BOTTOM)
        }
    }

    override fun setViewLayout(): Int = R.layout.fragment_distance_picker

    /**
     * Holds the value reported on confirm; initWheel and the wheel listener overwrite it.
     */
    private var radius = 200
    private var distanceList: MutableList<Int> = ArrayList()
    /**
     * Only show assigns this, so confirm needs the fragment to have been opened through show.
     */
    private lateinit var onSelectItem: (Int) -> Unit
    private var initRadius = 200

    override fun initialize() {
        view!!.findViewById<WheelView>(R.id.distanceWheel).requestLayout()
        initWheel()
    }

    override fun bindEvent() {
        view!!.findViewById<View>(R.id.cancel).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dismiss()
            }
        })
        view!!.findViewById<View>(R.id.confirm).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                onSelectItem(radius)
                dismiss()
            }
        })
        view!!.findViewById<WheelView>(R.id.distanceWheel).setOnItemSelectedListener {
            // radius follows the wheel (set to the opening item in initWheel), and confirm reports
            // the last selected value.
            radius = distanceList[it]
        }
    }

    private fun initWheel() {
        view!!.findViewById<WheelView>(R.id.distanceWheel).requestLayout()
        view!!.findViewById<WheelView>(R.id.distanceWheel).setTextSize(16f)
        // Fills 200, 250, …, 2000, which is 37 values, since (2000 − 200) / 50 + 1 = 37.
        var i = 200
        while (i <= 2000) {
            distanceList.add(i)
            i += 50
        }
        view!!.findViewById<WheelView>(R.id.distanceWheel).setAdapter(ArrayWheelAdapter(distanceList))
        // An opening radius off the 50-step grid, such as 275, gives -1 and falls back to index 0,
        // so the wheel shows 200.
        val indexOf = distanceList.indexOf(initRadius)
        view!!.findViewById<WheelView>(R.id.distanceWheel).setCurrentItem(if (indexOf == -1) 0 else indexOf)
        // Seeds radius from the item shown, so confirming without scrolling reports the opening
        // value.
        radius = distanceList[view!!.findViewById<WheelView>(R.id.distanceWheel).currentItem]
    }

    companion object {
        fun show(
            fragmentManager: FragmentManager,
            initRadius: Int,
            onSelectDistance: (Int) -> Unit
        ) {
            DistancePickerDialogFragment::class.java.newInstance().let {
                it.setStyle(STYLE_NO_FRAME, R.style.DialogFragmentTheme)
                it.onSelectItem = onSelectDistance
                it.initRadius = initRadius
                it.show(fragmentManager, null)
            }
        }
    }
}
