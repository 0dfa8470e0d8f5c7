/*
 * Shows a risk statement screen. The title, card type and a JSON array of risk items arrive as
 * intent extras. initialize wires a key/value list adapter and writes a reference text chosen by
 * card type. doExtra later parses the JSON and fills that adapter, so it relies on initialize
 * having created the adapter first. The reference text is a heading line followed by one line per
 * fixed citation string for the card type.
 */
package com.mellabex.health.module.data

import android.content.Context
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonParser
import com.zenlenix.jkit.JsonKit
import com.zenlenix.jkit.adapter.BaseRecyclerAdapter
import com.zenlenix.jkit.adapter.ListAdapter
import com.mellabex.health.R
import com.mellabex.health.common.CommonActivity
import com.mellabex.health.entity.RiskItem
import com.mellabex.health.tools.forString

class RiskHistoryDetailActivity : CommonActivity() {

    companion object {

        /**
         * Binds each RiskItem as a two-line row: the key as the main text and the value as the sub
         * text.
         */
        class RiskFactorAdapter(context: Context) : ListAdapter<RiskItem>(context) {

            override fun setViewLayout(type: Int) = R.layout.item_rv_risk_factor

            override fun fillContent(holder: BaseRecyclerAdapter.Holder, position: Int, entity: RiskItem) {
                holder.containerView!!.findViewById<TextView>(R.id.factorMain).text = entity.key
                holder.containerView!!.findViewById<TextView>(R.id.factorSub).text = entity.value
            }

        }
    }

    /**
     * These extras are read lazily on first access, which happens in initialize and doExtra, after
     * the intent is available.
     */
    private val titleArg by lazy { intent.getStringExtra("arg1") }
    private val cardType by lazy { intent.getStringExtra("arg2")}
    private val riskJson by lazy { intent.getStringExtra("arg3") }

    override fun setViewLayout() = R.layout.activity_risk_history_detail

    /**
     * Assigned in initialize; doExtra reads it, so that call order must hold.
     */
    private lateinit var adapter: RiskFactorAdapter

    override fun initialize() {
        setAppBarTitle(R.string.statement)
        findViewById<TextView>(R.id.riskTitle).text = titleArg
        adapter = RiskFactorAdapter(this)
        findViewById<RecyclerView>(R.id.factorRecyclerView).adapter = adapter
        // A null or unrecognized card type still sets the heading line, just with no citations
        // after it.
        findViewById<TextView>(R.id.reference).buildRiskReferenceWithType(cardType)

    }

    override fun bindEvent() {
        // The app bar's left button behaves like the back action.
        findViewById<ImageView>(R.id.appBarLeftButton).setOnClickListener { this.onBackPressedSupport() }
    }

    override fun doExtra() {
        // Any failure gives an empty list instead of crashing the screen. This includes a missing
        // extra (the !! throws) and JSON that is not an array.
        val data = try {
            JsonParser.parseString(riskJson!!).asJsonArray.map {
                // Each array element is deserialized separately into a RiskItem through the shared
                // JsonKit instance.
                JsonKit.getInstance().fromJson(it, RiskItem::class.java)
            }
        } catch (e: Exception) {
            arrayListOf<RiskItem>()
        }
        adapter.setData(data)

    }

    /**
     * Builds the text as the localized reference heading plus a colon, a newline, then each
     * citation on its own line.
     */
    private fun TextView.buildRiskReferenceWithType(type: String?) {
        val stringBuilder = StringBuilder()
        stringBuilder.append(forString(R.string.reference_of_evaluation) + ":")
        stringBuilder.appendLine()
        // Maps the card type string to its citation list; for example, "Sleep" yields three lines
        // and "BloodPressure" one.
        val referenceLists = when (type) {
            "BloodPressure" -> {
                getBPReferenceList()
            }
            "Heart" -> {
                getHeartReferenceList()
            }
            "BloodLipids" -> {
                getBloodFatsReferenceList()
            }
            "BloodSugar" -> {
                getBloodSugarReferenceList()
            }
            "Sleep" -> {
                getSleepReferenceList()
            }
            else -> null
        }
        referenceLists?.forEach {
            stringBuilder.append(it)
            stringBuilder.appendLine()
        }

        this.text = stringBuilder.toString()
    }

    /**
     * Citation strings for the Heart card type, each with its bracketed index written into the
     * string.
     */
    private fun getHeartReferenceList(): List<String> {
        return listOf(
            "[1]2019 ACC/AHA Guideline on the Primary Prevention of Cardiovascular Disease.",
            "[2]2019 EHRA Management of asymptomatic arrhythmias.",
            "[3]2018 ESC/ESH Guidelines for the management of arterial hypertension.[J]. European heart journal.",
            "[4]房颤风险评分C2HEST"
        )
    }

    private fun getBloodFatsReferenceList(): List<String> {
        return listOf(
            "[1]2019 ESC/EAS Guidelines for the management of dyslipidaemias: lipid modification to reduce cardiovascular risk. Eur Heart J. 2019 Aug 31.",
            "[2]SCO Cardiovascular risk chart 10-year risk fatal CVD"
        )
    }

    private fun getSleepReferenceList(): List<String> {
        return listOf(
            "[1]睡眠呼吸暂停与心血管疾病专家共识[J]. 2010.",
            "[2]Netzer NC, Stoohs RA, Netzer CM, Clark K, Strohl KP. Using the Berlin Questionnaire to identify patients at risk for the sleep apnoea syndrome. Ann Intern Med. 1999 Oct 5; 131(7): 485-91",
            "[3]Michelle Riba, Lawson Wulsin, Melvyn Rubenfire. Appendix B: Berlin Questionnaire (for sleep apnea)."
        )
    }

    /**
     * The blood sugar and blood pressure lists have a single entry with no bracketed index.
     */
    private fun getBloodSugarReferenceList(): List<String> {
        return listOf(
            "2019 ESC Guidelines on Diabetes, pre-diabetes and cardiovascular diseases in collaboration with EASD(European Heart Journal 2019 - doi/10. 1093/eurheartj/ehz486)"
        )
    }

    private fun getBPReferenceList(): List<String> {
        return listOf("2018 ESC/ESH Guidelines for the management of arterial hypertension")
    }


}
