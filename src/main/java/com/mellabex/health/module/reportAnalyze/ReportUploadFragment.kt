/*
 * Collects up to five report pictures, a report date and an optional remark, then uploads the
 * pictures and posts their URLs with the date and remark to the report upload endpoint. Picked
 * images go through onImagesSelected into reportImgAdapter, whose list is the state shared by the
 * grid, the upload and the URL joining. On commit, uploadReportPics copies each picture to the
 * cache folder and uploads it through OssKit. toFormatString then joins the returned URLs, and a
 * true reply opens the success screen. cal holds the chosen report date for both the label and the
 * posted uploadTime.
 */
package com.mellabex.health.module.reportAnalyze

import android.Manifest
import android.content.Context
import android.net.Uri
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView
import androidx.core.text.toSpanned
import androidx.lifecycle.rxLifeScope
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.imageview.ShapeableImageView
import com.zenlenix.jkit.FileKit
import com.zenlenix.jkit.IntentKit
import com.zenlenix.jkit.TimeKit
import com.zenlenix.jkit.adapter.BaseRecyclerAdapter
import com.zenlenix.jkit.adapter.ListAdapter
import com.kroegerama.imgpicker.BottomSheetImagePicker
import com.kroegerama.imgpicker.ButtonType
import com.mellabex.health.R
import com.mellabex.health.common.CommonFragment
import com.mellabex.health.common.DatePickerDialogFragment
import com.mellabex.health.common.GlobalVar
import com.mellabex.health.common.ShowPhotoActivity
import com.mellabex.health.image.ImageKit
import com.mellabex.health.mmkv.UserConfigMMKV
import com.mellabex.health.module.data.perAlertDialog
import com.mellabex.health.network.ResultBodyDataParser
import com.mellabex.health.network.execute
import com.mellabex.health.network.postRequest
import com.mellabex.health.oss.OssKit
import com.mellabex.health.tools.forColor
import com.mellabex.health.tools.forString
import com.mellabex.health.tools.newAlertDialog
import com.mellabex.health.tools.newInputDialog
import com.mellabex.health.tools.showCenterToast
import java.io.File
import java.util.Calendar
import permissions.dispatcher.NeedsPermission
import permissions.dispatcher.OnPermissionDenied
import permissions.dispatcher.OnShowRationale
import permissions.dispatcher.RuntimePermissions
import rxhttp.toParser
import rxhttp.wrapper.cahce.CacheMode

@RuntimePermissions
class ReportUploadFragment : CommonFragment(), BottomSheetImagePicker.OnImagesSelectedListener {

    /**
     * Holds the picked picture URIs and always shows one extra "add" slot after them. It is
     * created in initialize, so bindEvent must run after initialize.
     */
    private lateinit var reportImgAdapter: ReportImgAdapter

    /**
     * Starts at the current moment and is overwritten only by the date picker. Its time-of-day
     * part therefore also ends up in uploadTime.
     */
    private val cal = Calendar.getInstance()

    private val examplePics = listOf(
        R.mipmap.img_report_error_example1,
        R.mipmap.img_report_error_example2,
        R.mipmap.img_report_error_example3
    )

    private val exampleTitles = listOf(
        R.string.stroke_miss,
        R.string.blurred_image,
        R.string.flash_highly
    )

    override fun setViewLayout() = R.layout.fragment_report_upload

    override fun initialize() {
        setAppBarTitle(R.string.upload_survey_report)
        val previous = requireView().findViewById<TextView>(R.id.titleReportTime)
        // Report time label followed by a red "*" marking it as required
        previous.text = SpannableStringBuilder().apply {
            append(forString(R.string.report_time))
            val span = ForegroundColorSpan(forColor(R.color.label_error))
            val start = length
            append("*")
            setSpan(span, start, length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        }.toSpanned()
        val reportDateTextView = requireView().findViewById<TextView>(R.id.reportDate)
        reportDateTextView.text = TimeKit.toPatternString(cal, "yyyy-MM-dd")
        // Starts empty, so the grid shows only the add slot until a picture is picked.
        reportImgAdapter = ReportImgAdapter(supportActivity)
        requireView().findViewById<RecyclerView>(R.id.reportImgRecyclerView).adapter =
            reportImgAdapter
        // Items are indexes into examplePics / exampleTitles
        requireView().findViewById<RecyclerView>(R.id.errorExampleRecyclerView).adapter =
            object : ListAdapter<Int?>(supportActivity, mutableListOf(0, 1, 2)) {
                override fun fillContent(holder: BaseRecyclerAdapter.Holder, position: Int, entity: Int?) {
                    holder.containerView!!.findViewById<ShapeableImageView>(R.id.exampleImg)
                        .setImageResource(examplePics[entity!!])
                    holder.containerView!!.findViewById<TextView>(R.id.exampleTitle)
                        .setText(exampleTitles[entity])
                }

                override fun setViewLayout(type: Int): Int {
                    return R.layout.item_rv_report_example
                }
            }
    }

    override fun bindEvent() {
        requireView().findViewById<View>(R.id.appBarLeftButton).setOnClickListener {
            supportActivity.onBackPressedSupport()
        }
        requireView().findViewById<View>(R.id.reportDate).setOnClickListener {
            val maxDate = Calendar.getInstance()
            val minDate = Calendar.getInstance()
            // The picker range runs from five years before today up to today, and cal is passed as
            // the initially selected date.
            TimeKit.setYear(minDate, TimeKit.getYear(minDate) - 5)
            DatePickerDialogFragment.show(
                parentFragmentManager,
                cal,
                minDate,
                maxDate
            ) {
                // Updating cal here changes both the label and the uploadTime sent on commit.
                cal.timeInMillis = it.time
                requireView().findViewById<TextView>(R.id.reportDate).text =
                    TimeKit.toPatternString(cal, "yyyy-MM-dd")
            }
        }
        requireView().findViewById<View>(R.id.reportRemark).setOnClickListener {
            newInputDialog(
                R.string.remark,
                R.string.remark_input_tip,
                {
                    requireView().findViewById<TextView>(R.id.reportRemark).text = it.toString()
                }
            )
        }
        // Taps on a picture open it full screen, and a tap on the trailing slot starts picking.
        reportImgAdapter.onItemClickBlock = block@{ _, position, _ ->
            // The last item is the "add picture" slot
            if (position == reportImgAdapter.itemCount - 1) {
                // The add slot's position equals the number of pictures already picked. With five
                // pictures, itemCount is 6, the slot sits at position 5, and the limit toast is
                // shown instead of the picker.
                if (position >= 5) {
                    showCenterToast(String.format(forString(R.string.upload_photo_limit), 5))
                    return@block
                }
                // The dialog is given the same two permissions that selectPhoto requires. Its
                // block then calls the permission-checking wrapper rather than selectPhoto
                // directly.
                perAlertDialog(
                    arrayOf(
                        Manifest.permission.CAMERA,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    )
                ) {
                    selectPhotoWithPermissionCheck()
                }
            } else {
                // getItem returns null for the add slot, so only real pictures reach the photo
                // viewer.
                reportImgAdapter.getItem(position)?.let { ShowPhotoActivity.showPhoto(supportActivity, it) }
            }
        }
        requireView().findViewById<View>(R.id.commit).setOnClickListener {
            rxLifeScope.execute(
                {
                    // A null or empty picture list stops the commit before any upload or request.
                    if (reportImgAdapter.collection.isNullOrEmpty()) {
                        showCenterToast(R.string.please_upload_at_least_one)
                        return@execute
                    }
                    // Can be null if the upload or family lookup yields nothing. In that case
                    // nothing is posted and the upload-failed message is shown.
                    val uploadPics = uploadReportPics()?.ifEmpty { null }?.toFormatString()
                    if (uploadPics == null) {
                        showCenterToast(R.string.upload_failed)
                        return@execute
                    }
                    // uid may be null here, but uploadReportPics has already returned null in that
                    // case, so this point is only reached with a family id.
                    val params = hashMapOf<String, String?>().apply {
                        this["uid"] = UserConfigMMKV.selectedFamilyId
                        this["pictures"] = uploadPics
                        this["uploadTime"] = TimeKit.toPatternString(cal, "yyyy-MM-dd HH:mm:ss")
                        // The remark is sent only when the label holds text, so an empty remark
                        // leaves the key out entirely.
                        requireView().findViewById<TextView>(R.id.reportRemark).text?.let {
                            if (it.isNotEmpty())
                                this["remarks"] = it.toString()
                        }
                    }
                    // This cache mode requests the network first and falls back to a cached reply
                    // if the request fails. The reply body is parsed as a Boolean success flag.
                    val res = postRequest(
                        "/check/report/upload",
                        params,
                        false,
                        false,
                        CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE
                    ).toParser(object : ResultBodyDataParser<Boolean>() {})
                        .await()
                    if (!res) {
                        showCenterToast(R.string.upload_failed)
                        return@execute
                    }
                    // The success screen is only started after the server returns true.
                    start(ReportUploadSuccessFragment())
                },
                onError = null,
                onStart = { showProgressDialog(R.string.operating) }) {
                dismissProgressDialog()
            }
        }
    }

    /**
     * Only the first URI is taken, matching the single-select picker. A call with an empty list
     * adds nothing.
     */
    override fun onImagesSelected(uris: List<Uri>, tag: String?) {
        val uri = uris.firstOrNull() ?: return
        reportImgAdapter.addData(uri)
    }

    /**
     * Returns null when no family is selected or no pictures are picked. Otherwise it returns
     * whatever list OssKit yields, prefixed with the storage base URL, or null if OssKit yields
     * null.
     */
    private suspend fun uploadReportPics(): List<String>? {
        val uid = UserConfigMMKV.selectedFamilyId ?: return null
        val localFiles =
            reportImgAdapter.collection?.filterNotNull()?.ifEmpty { null } ?: return null
        // Copy the picked pictures into the cache folder before uploading
        val cacheFiles = mutableListOf<String>()
        localFiles.forEachIndexed { index, uri ->
            val dest = File(GlobalVar.obtain().imgCachePath, "survey_report_pic${index}.jpg")
            // Copying from the content URI gives OssKit plain file paths to upload.
            FileKit.copyFileFromUri(supportActivity, uri, dest)
            cacheFiles.add(dest.absolutePath)
        }
        return OssKit.uploadFiles(
            OssKit.genSurveyReportPicFolder(uid),
            OssKit.surveyReportPicName(uid, ".jpg"),
            cacheFiles,
            block = {
                setProgressDialogText("$it%")
            }
        )?.map { "https://storage.example/$it" }
    }

    /**
     * Joins the uploaded URLs with commas, for example three URLs a, b and c with three picked
     * pictures give "a,b,c". Whether a comma follows an item is decided against the count of
     * picked pictures in the adapter, not against the size of this list.
     */
    private fun List<String>.toFormatString(): String {
        val list = reportImgAdapter.collection?.filterNotNull() ?: emptyList()
        return buildString {
            this@toFormatString.forEachIndexed { i, url ->
                append(url)
                if (i < list.size - 1) {
                    append(",")
                }
            }
        }
    }

    /**
     * Forwards the result to the PermissionsDispatcher helper so that selectPhoto, the rationale
     * or the denial handler runs.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        onRequestPermissionsResult(requestCode, grantResults)
    }

    /**
     * PermissionsDispatcher builds selectPhotoWithPermissionCheck from this annotation. That
     * wrapper is the entry point used in bindEvent.
     */
    @NeedsPermission(
        Manifest.permission.CAMERA,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    )
    /**
     * The authority string must match a FileProvider declared by the app so that camera captures
     * can be written. The picked result comes back through onImagesSelected.
     */
    fun selectPhoto() {
        BottomSheetImagePicker.Builder("${supportActivity.packageName}.fileProvider")
            .cameraButton(ButtonType.Tile)
            .galleryButton(ButtonType.Tile)
            .columnSize(R.dimen.columnSize)
            .singleSelectTitle(R.string.choose_photo)
            .emptyText(R.string.no_content_yet)
            .loadingText(R.string.loading)
            .show(childFragmentManager)
    }

    @OnShowRationale(
        Manifest.permission.CAMERA,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    )
    /**
     * The supplied block opens the app's system settings page so the user can grant the
     * permissions there.
     */
    fun onShowRationale() {
        newAlertDialog(R.string.need_camera_permission, {
            IntentKit.toAppSettingPage(supportActivity)
        })
    }

    @OnPermissionDenied(
        Manifest.permission.CAMERA,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    )
    fun onPermissionDenied() {
        showCenterToast(R.string.lack_of_needed_permission)
    }

    companion object {

        /**
         * The list holds only real pictures. The trailing add slot comes from getItemCount and
         * getItem, not from a stored null.
         */
        class ReportImgAdapter(context: Context) : ListAdapter<Uri?>(context) {

            override fun fillContent(holder: BaseRecyclerAdapter.Holder, position: Int, entity: Uri?) {
                // The delete button is hidden on the add slot, since there is nothing to remove
                // there.
                holder.containerView!!.findViewById<View>(R.id.delAttachment).visibility =
                    if (entity == null) View.GONE else View.VISIBLE
                holder.containerView!!.findViewById<View>(R.id.delAttachment).setOnClickListener {
                    // The holder's current adapter position is read when clicked, because the
                    // bound position goes stale after earlier items are removed.
                    removeData(holder.absoluteAdapterPosition)
                }
                // A null entity means the add slot, which shows the plus icon instead of loading
                // an image.
                if (entity == null) {
                    holder.containerView!!.findViewById<ShapeableImageView>(R.id.attachmentImage)
                        .setImageResource(R.drawable.ic_add)
                } else {
                    ImageKit.with(context)
                        .load(entity)
                        .into(holder.containerView!!.findViewById<ShapeableImageView>(R.id.attachmentImage))
                }
            }

            // One extra slot at the end for the "add picture" item
            override fun getItemCount(): Int {
                // One more than the stored list, so an empty list still shows one item.
                return super.getItemCount() + 1
            }

            override fun getItem(position: Int): Uri? {
                // getOrNull returns null for the extra last position and for a null collection,
                // which drives the add-slot handling in fillContent and the click handler.
                return collection?.getOrNull(position)
            }

            override fun setViewLayout(type: Int): Int {
                return R.layout.item_rv_pic_with_delete
            }

        }
    }
}
