/*
 * Collects a feedback text plus up to four pictures and posts them. The pictures live in
 * AttachmentAdapter, whose last cell is always the add cell. Tapping that cell checks the limit,
 * then the camera and storage permissions, then opens the bottom-sheet picker, and the first
 * chosen image is appended. On commit the text is checked, the pictures are copied to the image
 * cache and uploaded through OssKit, and their addresses are joined with commas into the request,
 * which runs in rxLifeScope. A true answer shows FeedbackCommitDialogFragment, whose callback
 * finishes the activity.
 */
package com.mellabex.health.module.home.mine

import android.Manifest
import android.content.Context
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import androidx.lifecycle.rxLifeScope
import androidx.recyclerview.widget.RecyclerView
import com.zenlenix.jkit.FileKit
import com.zenlenix.jkit.IntentKit
import com.zenlenix.jkit.adapter.BaseRecyclerAdapter
import com.zenlenix.jkit.adapter.ListAdapter
import com.kroegerama.imgpicker.BottomSheetImagePicker
import com.kroegerama.imgpicker.ButtonType
import com.mellabex.health.R
import com.mellabex.health.common.CommonActivity
import com.mellabex.health.common.GlobalVar
import com.mellabex.health.image.ImageKit
import com.mellabex.health.mmkv.UserConfigMMKV
import com.mellabex.health.module.data.perAlertDialog
import com.mellabex.health.network.Api
import com.mellabex.health.network.ResultBodyDataParser
import com.mellabex.health.network.execute
import com.mellabex.health.network.postRequest
import com.mellabex.health.oss.OssKit
import com.mellabex.health.tools.forString
import com.mellabex.health.tools.newAlertDialog
import com.mellabex.health.tools.showCenterToast
import com.mellabex.health.tools.showErrorToast
import java.io.File
import permissions.dispatcher.NeedsPermission
import permissions.dispatcher.OnPermissionDenied
import permissions.dispatcher.OnShowRationale
import permissions.dispatcher.RuntimePermissions
import rxhttp.toParser

/**
 * 意见反馈：文字加至多 [MAX_PICTURES] 张图片，图片先传到 OSS，再把地址随反馈一起提交。
 */
@RuntimePermissions
class FeedbackActivity : CommonActivity(), BottomSheetImagePicker.OnImagesSelectedListener {

    companion object {
        const val MAX_PICTURES = 4

        /** 已选图片，最后多出一格“添加图片” */
        class AttachmentAdapter(context: Context) : ListAdapter<Uri?>(context) {

            /**
             * A null entity marks the trailing add cell: the delete button is hidden and the plus
             * icon shown. A real Uri shows the picture and a delete button. The button removes the
             * item at the holder's position, read when it is clicked, so earlier removals don't
             * make it remove the wrong item.
             */
            override fun fillContent(holder: BaseRecyclerAdapter.Holder, position: Int, entity: Uri?) {
                val del = holder.containerView!!.findViewById<View>(R.id.delAttachment)
                del.visibility = if (entity == null) View.GONE else View.VISIBLE
                del.setOnClickListener { removeData(holder.absoluteAdapterPosition) }
                val image = holder.containerView!!.findViewById<ImageView>(R.id.attachmentImage)
                if (entity == null) image.setImageResource(R.drawable.ic_add)
                else ImageKit.with(context).load(entity).into(image)
            }

            /**
             * One row more than the stored list holds, so an empty list still shows the add cell
             * (a count of 1).
             */
            override fun getItemCount(): Int = super.getItemCount() + 1

            /**
             * getOrNull gives null for the extra last position, and for every position while
             * collection is null; fillContent draws null as the add cell.
             */
            override fun getItem(position: Int): Uri? = collection?.getOrNull(position)

            override fun setViewLayout(type: Int): Int = R.layout.item_rv_feedback_attachment
        }
    }

    /**
     * lateinit: set in initialize. bindEvent's listeners and uploadPictures read it, so it must be
     * set before they run.
     */
    private lateinit var attachmentAdapter: AttachmentAdapter

    override fun setViewLayout(): Int = R.layout.activity_feedback

    override fun initialize() {
        setAppBarTitle(R.string.feedback)
        attachmentAdapter = AttachmentAdapter(this)
        findViewById<RecyclerView>(R.id.attachmentRecyclerView).adapter = attachmentAdapter
    }

    override fun bindEvent() {
        findViewById<ImageView>(R.id.appBarLeftButton).setOnClickListener { onBackPressedSupport() }
        attachmentAdapter.onItemClickBlock = block@{ _, position, _ ->
            // 只有最后的“添加”格可点
            if (position != attachmentAdapter.itemCount - 1) return@block
            // The add cell's position equals the number of pictures. With four pictures it sits at
            // position 4, and 4 >= 4 shows the limit toast instead of opening the picker.
            if (position >= MAX_PICTURES) {
                showCenterToast(String.format(forString(R.string.upload_photo_limit), MAX_PICTURES))
                return@block
            }
            // selectPhotoWithPermissionCheck is the PermissionsDispatcher entry for selectPhoto.
            // It runs selectPhoto when both permissions are held; otherwise it asks for them, and
            // the answer ends in selectPhoto, onShowRationale or onPermissionDenied.
            perAlertDialog(arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                selectPhotoWithPermissionCheck("attachment")
            }
        }
        findViewById<View>(R.id.commit).setOnClickListener {
            // Trimmed, so a text of only spaces counts as empty and is refused.
            val content = findViewById<EditText>(R.id.feedbackContent).text?.toString()?.trim()
            if (content.isNullOrEmpty()) {
                showErrorToast(R.string.plz_input_feedback)
                return@setOnClickListener
            }
            // uploadPictures runs inside the request block, before the post, so an upload
            // exception ends the block before any feedback is sent. The last two blocks show and
            // dismiss the progress dialog, whose text uploadPictures updates with the upload
            // percentage.
            execute(rxLifeScope, {
                val params = hashMapOf<String, Any?>(
                    "uid" to UserConfigMMKV.user?.uid,
                    "content" to content,
                    "pictures" to uploadPictures()?.joinToString(",")
                )
                // The data is a Boolean. False shows the failure toast and keeps the screen open
                // with its content, so the user can commit again.
                val ok = postRequest(Api.FeedBack.UPLOAD_FEEDBACK_INFO, params)
                    .toParser(object : ResultBodyDataParser<Boolean>() {}).await()
                if (!ok) {
                    showErrorToast(R.string.feedback_commit_failed)
                    return@execute
                }
                FeedbackCommitDialogFragment.show(supportFragmentManager) { finish() }
            }, null, { showProgressDialog(R.string.operating) }, { dismissProgressDialog() })
        }
    }

    /** 复制到缓存目录后上传，返回每张图片的地址；没有图片时为 null */
    private suspend fun uploadPictures(): List<String>? {
        val uid = UserConfigMMKV.user?.uid ?: return null
        // ifEmpty turns an empty list into null, so with no pictures neither a write token is
        // fetched nor an upload made.
        val uris = attachmentAdapter.collection?.filterNotNull()?.ifEmpty { null } ?: return null
        // Each picture is copied to feedback_pic<index>.jpg in the image cache, so a later commit
        // overwrites the earlier copies. OssKit then reads these copies by path.
        val files = uris.mapIndexed { index, uri ->
            File(GlobalVar.obtain().imgCachePath, "feedback_pic$index.jpg").also {
                FileKit.copyFileFromUri(this, uri, it)
            }.absolutePath
        }
        // One feedbackPicName serves the whole batch, and uploadFiles adds _1, _2... for the later
        // files. With four pictures the dialog shows 0%, 25%, 50%, 75% and 100%. The storage host
        // is put in front of every returned object key.
        return OssKit.uploadFiles(OssKit.genFeedbackPicFolder(uid), OssKit.feedbackPicName(uid, ".jpg"), files) {
            setProgressDialogText("$it%")
        }?.map { "https://storage.example/$it" }
    }

    /**
     * Only the first Uri is taken. addData appends it to the list, so the add cell moves down one
     * place.
     */
    override fun onImagesSelected(uris: List<Uri>, tag: String?) {
        val uri = uris.firstOrNull() ?: return
        attachmentAdapter.addData(uri)
    }

    @NeedsPermission(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    fun selectPhoto(tag: String) {
        // The camera photo is written through the FileProvider authority built from the package
        // name. The tag is handed back to onImagesSelected, which ignores it.
        BottomSheetImagePicker.Builder("$packageName.fileProvider")
            .cameraButton(ButtonType.Tile)
            .galleryButton(ButtonType.Tile)
            .columnSize(R.dimen.columnSize)
            .singleSelectTitle(R.string.choose_photo)
            .emptyText(R.string.no_content_yet)
            .loadingText(R.string.loading)
            .show(supportFragmentManager, tag)
    }

    /**
     * PermissionsDispatcher calls this when a rationale should be shown; the dialog's action opens
     * the app's settings page.
     */
    @OnShowRationale(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    fun onShowRationale() {
        newAlertDialog(R.string.need_camera_permission, {
            IntentKit.toAppSettingPage(this@FeedbackActivity)
        })
    }

    @OnPermissionDenied(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    fun onPermissionDenied() {
        showCenterToast(R.string.lack_of_needed_permission)
    }

    /**
     * Hands the system's answer to PermissionsDispatcher, which then calls selectPhoto or
     * onPermissionDenied. Without this call a granted request never opens the picker.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        onRequestPermissionsResult(requestCode, grantResults)
    }
}
