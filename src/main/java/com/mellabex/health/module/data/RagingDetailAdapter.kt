/*
 * Turns a list of arbitrary records into a flat, grouped list for a RecyclerView: one total
 * header, then a subtitle per source followed by that source's rows. Subclasses supply the
 * conversion from T to RagingStyleEntity. setDataWithAutoFormat builds the list. Each entity's
 * titleLevel then picks both the layout and which views fillContent fills.
 */
package com.mellabex.health.module.data

import android.content.Context
import android.content.res.ColorStateList
import android.widget.TextView
import com.zenlenix.jkit.adapter.BaseRecyclerAdapter
import com.zenlenix.jkit.adapter.ListAdapter
import com.mellabex.health.R
import com.mellabex.health.entity.RagingStyleEntity
import com.mellabex.health.tools.forColor
import com.mellabex.health.tools.forString

/**
 * Adapter items are already-converted entities, and T only appears as the input to
 * setDataWithAutoFormat.
 */
abstract class RagingDetailAdapter<T>(context: Context) : ListAdapter<RagingStyleEntity>(context) {

    /**
     * The view type is the entity's titleLevel, so setViewLayout and fillContent must agree on the
     * values 1 and 2; any other level is a detail row.
     */
    override fun getItemViewType(position: Int) = getItem(position).titleLevel


    /**
     * Each subclass maps its own record type to an entity, and the entity's source selects its
     * group and subtitle.
     */
    abstract fun T.convertToRagingDetail(): RagingStyleEntity


    /**
     * Holds the subtitle text for each source, indexed by the entity's source value (0 to 5). The
     * strings are resolved once, when the adapter is constructed.
     */
    private val ragingSourceStrResIds = listOf(
        forString(R.string.system_classification),
        forString(R.string.data_classification),
        forString(R.string.report_classification),
        forString(R.string.official_modification),
        forString(R.string.questionnaire_classification),
        forString(R.string.timing_classification)
    )

    override fun setViewLayout(type: Int): Int {
        return when (type) {
            1 -> R.layout.item_rv_raging_detail_title
            2 -> R.layout.item_rv_raging_detail_sub_title
            else -> R.layout.item_rv_raging_detail
        }
    }

    override fun fillContent(holder: BaseRecyclerAdapter.Holder, position: Int, entity: RagingStyleEntity) {
        when (entity.titleLevel) {
            1 -> {
                holder.containerView!!.findViewById<TextView>(R.id.ragingHeadTitle).text = entity.label
                // Header and detail rows show the count followed by the localized times suffix.
                holder.containerView!!.findViewById<TextView>(R.id.ragingHeadTitleCount).text = "${entity.count}${forString(R.string.times)}"
            }
            2 -> {
                holder.containerView!!.findViewById<TextView>(R.id.ragingSubTitle).text = entity.label
            }
            else -> {
                holder.containerView!!.findViewById<TextView>(R.id.ragingLabel).text = entity.label
                // The row label's compound drawable is tinted with the entity's own colour
                // resource.
                holder.containerView!!.findViewById<TextView>(R.id.ragingLabel).compoundDrawableTintList = ColorStateList.valueOf(forColor(entity.labelColorRes))
                holder.containerView!!.findViewById<TextView>(R.id.ragingCountWithUnit).text = "${entity.count}${forString(R.string.times)}"
            }
        }
    }

    // Builds a total header, then one subtitle per source followed by that source's entries
    open fun setDataWithAutoFormat(title: String, data: List<T>) {
        // The header is added first, so after the loop the list is never empty.
        val list = arrayListOf<RagingStyleEntity>()
        val sourceList = data.map { it.convertToRagingDetail() }
        // groupBy keeps sources in the order they first appear in data, so groups are not sorted
        // by source number.
        val sourceClassification=  sourceList.groupBy {
            it.source
        }.toList()

        // The header count is the sum of every converted row's count across all sources.
        list.add(RagingStyleEntity(count = sourceList.sumBy { it.count }, label = title, titleLevel = 1))
        sourceClassification.forEach {
            val lastIndex = ragingSourceStrResIds.size - 1
            // A source outside 0..lastIndex falls back to the other label; for example, source 6
            // with lastIndex 5 gives other.
            list.add(RagingStyleEntity(label = if (it.first!! < 0 || it.first!! > lastIndex) forString(R.string.other) else ragingSourceStrResIds[it.first!!], titleLevel = 2))
            list.addAll(it.second)
        }
        // Only empty data leaves just the header here, and returning skips setData, so the adapter
        // keeps whatever it showed before.
        if (list.size <= 1) return
        setData(list)

    }


}
