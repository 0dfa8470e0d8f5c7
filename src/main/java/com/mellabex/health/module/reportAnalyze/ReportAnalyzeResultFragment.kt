/*
 * Loads one report by id and shows its uploaded photos and its list of interpretations. After the
 * view is set up, doExtra fetches the report, and updateUI fills the header text and hands the
 * photo URLs and interpretation items to two nested adapters. Both adapters are lateinit fields
 * that initialize creates and bindEvent and updateUI then use. Tapping a photo, or an
 * interpretation picture, opens it full screen in ShowPhotoActivity. If the request yields
 * nothing, a toast is shown and the fragment pops itself.
 */
package com.mellabex.health.module.reportAnalyze

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.BitmapFactory
import android.util.Base64
import android.view.View
import android.widget.TextView

import androidx.constraintlayout.utils.widget.ImageFilterView
import androidx.lifecycle.rxLifeScope
import androidx.recyclerview.widget.RecyclerView

import com.zenlenix.jkit.adapter.BaseRecyclerAdapter
import com.zenlenix.jkit.adapter.ListAdapter
import com.zenlenix.jkit.invisible
import com.mellabex.health.R
import com.mellabex.health.common.CommonFragment
import com.mellabex.health.common.ShowPhotoActivity
import com.mellabex.health.entity.SurveyReport
import com.mellabex.health.entity.SurveyReportItem
import com.mellabex.health.image.ImageKit
import com.mellabex.health.network.ResultBodyDataParser
import com.mellabex.health.network.execute
import com.mellabex.health.network.getRequest
import com.mellabex.health.tools.forString
import com.mellabex.health.tools.showCenterToast

import rxhttp.toParser
import rxhttp.tryAwait

//报告详情及解读结果页面
class ReportAnalyzeResultFragment : CommonFragment() {

    /**
     * Read once from the "arg1" argument; it becomes part of the request path in doExtra.
     */
    private val reportId by lazy {
        arguments?.getString("arg1")
    }

    private lateinit var picAdapter: ReportPicAdapter

    private lateinit var resultAdapter: InterpretResultAdapter

    override fun setViewLayout(): Int = R.layout.fragment_report_interpret_result

    override fun initialize() {
        setAppBarTitle(R.string.report_detail)

        // The adapters must be assigned here first, because bindEvent and updateUI read these
        // lateinit fields.
        picAdapter = ReportPicAdapter(getSupportActivity())
        resultAdapter = InterpretResultAdapter(getSupportActivity())
        requireView().findViewById<RecyclerView>(R.id.pictureRecyclerView).adapter = picAdapter
        requireView().findViewById<RecyclerView>(R.id.reportResultRecyclerView).adapter = resultAdapter
    }

    override fun bindEvent() {
        requireView().findViewById<View>(R.id.collapseAppBarLeftButton).setOnClickListener {
            getSupportActivity().onBackPressedSupport()
        }

        // The callback passes the clicked position, so the URL is read back from the adapter's
        // data.
        picAdapter.setOnItemClickBlock { _, i, _ ->
            ShowPhotoActivity.showPhoto(getSupportActivity(), picAdapter.getItem(i))
        }
    }

    override fun doExtra() {
        // The last two lambdas show the loading dialog and then dismiss it around the request.
        rxLifeScope.execute({
            // tryAwait gives null on failure, so a failed or empty response falls through the
            // elvis to the toast and pop().
            getRequest("/check/report/$reportId", HashMap()).toParser(object : ResultBodyDataParser<SurveyReport>() {}).tryAwait()
                ?.also { updateUI(it) } ?: showCenterToast(R.string.content_error).also { pop() }
        }, null, {
            showProgressDialog(R.string.loading)
        }, {
            dismissProgressDialog()
        })
    }

    @SuppressLint("SetTextI18n")
    private fun updateUI(data: SurveyReport) {
        // Drops the last three characters of uploadTime, for example a 19-character timestamp
        // becomes 16 characters; a null time shows an empty value.
        requireView().findViewById<TextView>(R.id.reportDate).text = "${forString(R.string.report_time)}: ${data.uploadTime?.let { it.removeRange(it.length - 3, it.length) } ?: ""}"
        requireView().findViewById<TextView>(R.id.reportRemark).text = "${forString(R.string.remark)}: ${data.remarks}"
        // The remark row is hidden when there is no remark text.
        requireView().findViewById<View>(R.id.reportRemark).visibility = if (data.remarks.isNullOrEmpty()) View.GONE else View.VISIBLE

        // pictures is one comma-separated string; each piece becomes one grid item, and a null
        // string passes null to the adapter.
        picAdapter.setData(data.pictures?.split(",")?.toMutableList())
        resultAdapter.setData(data.explainList.toMutableList())
        // Must run after setData, since it reads itemCount to show the "not yet interpreted" tip
        // only for an empty list.
        requireView().findViewById<View>(R.id.interpretFlagTip).visibility = if (resultAdapter.itemCount == 0) View.VISIBLE else View.GONE
    }

    companion object {

        class ReportPicAdapter(context: Context) : ListAdapter<String>(context, null) {

            override fun setViewLayout(type: Int): Int = R.layout.item_rv_feedback_attachment

            override fun fillContent(holder: BaseRecyclerAdapter.Holder, position: Int, entity: String) {
                // The attachment item layout has a delete button; this list only displays photos,
                // so it is hidden.
                holder.containerView!!.findViewById<View>(R.id.delAttachment).invisible()

                ImageKit.run { with(context).loadOssUrl(entity) }.placeHolder().into(holder.containerView!!.findViewById(R.id.attachmentImage))
            }
        }

        class InterpretResultAdapter(context: Context) : ListAdapter<SurveyReportItem>(context, null) {

            override fun setViewLayout(type: Int): Int = R.layout.item_rv_report_interpret_result

            @SuppressLint("SetTextI18n")
            override fun fillContent(holder: BaseRecyclerAdapter.Holder, position: Int, entity: SurveyReportItem) {
                holder.containerView!!.findViewById<TextView>(R.id.interpretTitle).text = entity.reportTypeName ?: forString(R.string.report_data)
                holder.containerView!!.findViewById<TextView>(R.id.interpretContent).text = entity.explainContent ?: ""
                holder.containerView!!.findViewById<TextView>(R.id.interpretTime).text = "${forString(R.string.interpret_time)}: ${entity.createTime}"

                // Only the first picture is shown; for example "a.jpg,b.jpg" yields "a.jpg", and a
                // value without commas is used as is.
                val url = entity.pictures?.let { if (it.contains(",")) it.split(",").first() else it }

                ImageKit.run { with(context).loadOssUrl(url) }.placeHolder().into(holder.containerView!!.findViewById(R.id.interpretPicture))

                // The click listener is only attached when there is a picture URL.
                url?.let { path ->
                    holder.containerView!!.findViewById<View>(R.id.interpretPicture).setOnClickListener {
                        ShowPhotoActivity.showPhoto(context, path)
                    }
                }

                val signature = entity.sign

                // A signature may be an inline data URI instead of a stored image path; the Base64
                // payload after the comma is decoded straight into a bitmap.
                if (signature?.startsWith("data:image") == true) {
                    val divide = signature.split(",").lastOrNull() ?: return
                    val imgBuffer = Base64.decode(divide, Base64.DEFAULT)
                    val bitmap = BitmapFactory.decodeByteArray(imgBuffer, 0, imgBuffer.size)
                    holder.containerView!!.findViewById<ImageFilterView>(R.id.doctorSignature).setImageBitmap(bitmap)
                } else {
                    // Any other signature value, including null, goes through the normal remote
                    // image loader.
                    ImageKit.run { with(context).loadOssUrl(entity.sign) }.placeHolder().into(holder.containerView!!.findViewById(R.id.doctorSignature))
                }
            }
        }
    }
}
