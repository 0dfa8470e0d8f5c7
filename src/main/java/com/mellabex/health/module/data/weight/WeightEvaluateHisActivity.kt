/*
 * Shows a weight evaluation history list. initialize attaches a WeightEvaAdapter of String items
 * to the RecyclerView, bindEvent wires back navigation, and doExtra passes a block to execute with
 * a loading dialog shown before it and dismissed after it.
 */
package com.mellabex.health.module.data.weight

import android.content.Context
import androidx.lifecycle.rxLifeScope
import com.zenlenix.jkit.adapter.BaseRecyclerAdapter
import com.zenlenix.jkit.adapter.ListAdapter
import com.mellabex.health.R
import com.mellabex.health.common.CommonActivity
import com.mellabex.health.network.execute
import kotlinx.android.synthetic.main.activity_weight_evaluate_his.*

class WeightEvaluateHisActivity : CommonActivity() {

    private lateinit var weightEvaAdapter: WeightEvaAdapter

    override fun initialize() {
        setAppBarTitle(R.string.weight_his_evaluate)
        // Created in initialize so the lateinit field is set before anything reads it.
        weightEvaAdapter = WeightEvaAdapter(this)
        weightEvaHisRecyclerView.adapter = weightEvaAdapter
    }

    override fun bindEvent() {
        appBarLeftButton.setOnClickListener {
            onBackPressedSupport()
        }
    }

    override fun doExtra() {
        execute(rxLifeScope, {
        }, null, { showProgressDialog(R.string.loading) }, { dismissProgressDialog() })
    }

    override fun setViewLayout(): Int = R.layout.activity_weight_evaluate_his

    companion object {

        /**
         * Uses item_rv_weight_evaluate for every view type, since type is ignored.
         */
        class WeightEvaAdapter(context: Context) : ListAdapter<String>(context, null) {
            override fun setViewLayout(type: Int): Int = R.layout.item_rv_weight_evaluate

            override fun fillContent(holder: BaseRecyclerAdapter.Holder, position: Int, entity: String) {
            }
        }
    }

}
