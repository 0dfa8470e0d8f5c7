// Stand-in for the bottom-sheet image picker com.kroegerama.imgpicker.BottomSheetImagePicker (library
// not served): a plain bottom sheet with the title and a camera and a gallery button; there is no grid of
// recent images, so the empty text shows in its place. The gallery button asks for one image through
// ACTION_GET_CONTENT; the camera button takes a photo into the cache through a FileProvider of the
// given authority (paths must cover cache/images). The picked Uri goes to the parent fragment or the
// activity, whichever is an OnImagesSelectedListener, with the tag the sheet was shown with.
package com.kroegerama.imgpicker

import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.FileProvider
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentManager
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import java.io.File

class BottomSheetImagePicker : BottomSheetDialogFragment() {

    interface OnImagesSelectedListener {
        fun onImagesSelected(uris: List<Uri>, tag: String?)
    }

    private var photoUri: Uri? = null

    private val gallery = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) deliver(uri)
    }

    private val camera = registerForActivityResult(ActivityResultContracts.TakePicture()) { taken ->
        val uri = photoUri
        if (taken && uri != null) deliver(uri)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val args = requireArguments()
        val context = requireContext()
        val pad = (16 * resources.displayMetrics.density).toInt()
        val column = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
        }
        val title = args.getInt(ARG_TITLE)
        if (title != 0) column.addView(TextView(context).apply { setText(title) })
        // The dimension sizes the camera and gallery tiles here, falling back to 96dp when none is
        // given. In the library it sizes the columns of the image grid.
        val tileSize = args.getInt(ARG_COLUMN_SIZE).let {
            if (it != 0) resources.getDimensionPixelSize(it) else (96 * resources.displayMetrics.density).toInt()
        }
        val buttons = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
        // Only None is checked here, so Button and Tile give the same tile in one row. In the
        // library, Tile puts the button among the grid of images instead of with the header
        // buttons.
        if (args.getString(ARG_CAMERA) != ButtonType.None.name) {
            buttons.addView(tile(android.R.drawable.ic_menu_camera, "camera", tileSize) { takePhoto() })
        }
        if (args.getString(ARG_GALLERY) != ButtonType.None.name) {
            buttons.addView(tile(android.R.drawable.ic_menu_gallery, "gallery", tileSize) { gallery.launch("image/*") })
        }
        column.addView(buttons)
        val empty = args.getInt(ARG_EMPTY)
        if (empty != 0) column.addView(TextView(context).apply {
            setText(empty)
            gravity = Gravity.CENTER
            setPadding(0, pad, 0, pad)
        })
        return column
    }

    private fun tile(icon: Int, description: String, size: Int, onClick: () -> Unit) =
        ImageButton(requireContext()).apply {
            setImageResource(icon)
            contentDescription = description
            layoutParams = LinearLayout.LayoutParams(size, size)
            setOnClickListener { onClick() }
        }

    private fun takePhoto() {
        val dir = File(requireContext().cacheDir, "images").apply { mkdirs() }
        val file = File(dir, "photo_${System.currentTimeMillis()}.jpg")
        val uri = FileProvider.getUriForFile(requireContext(), requireArguments().getString(ARG_PROVIDER)!!, file)
        photoUri = uri
        camera.launch(uri)
    }

    private fun deliver(uri: Uri) {
        val listener = parentFragment as? OnImagesSelectedListener ?: activity as? OnImagesSelectedListener
        listener?.onImagesSelected(listOf(uri), tag)
        dismissAllowingStateLoss()
    }

    class Builder(private val provider: String) {
        private var cameraButton = ButtonType.Button
        private var galleryButton = ButtonType.Button
        private var columnSize = 0
        private var title = 0
        private var emptyText = 0
        private var loadingText = 0

        fun cameraButton(type: ButtonType) = apply { cameraButton = type }
        fun galleryButton(type: ButtonType) = apply { galleryButton = type }
        fun columnSize(dimenRes: Int) = apply { columnSize = dimenRes }
        fun singleSelectTitle(stringRes: Int) = apply { title = stringRes }
        fun emptyText(stringRes: Int) = apply { emptyText = stringRes }
        /** Kept for the shape of the API: nothing loads here, so it never shows. */
        fun loadingText(stringRes: Int) = apply { loadingText = stringRes }

        fun show(fm: FragmentManager, tag: String? = null) {
            BottomSheetImagePicker().apply {
                arguments = bundleOf(
                    ARG_PROVIDER to provider,
                    ARG_CAMERA to cameraButton.name,
                    ARG_GALLERY to galleryButton.name,
                    ARG_COLUMN_SIZE to columnSize,
                    ARG_TITLE to title,
                    ARG_EMPTY to emptyText,
                    ARG_LOADING to loadingText
                )
            }.show(fm, tag)
        }
    }

    private companion object {
        const val ARG_PROVIDER = "provider"
        const val ARG_CAMERA = "cameraButton"
        const val ARG_GALLERY = "galleryButton"
        const val ARG_COLUMN_SIZE = "columnSize"
        const val ARG_TITLE = "title"
        const val ARG_EMPTY = "emptyText"
        const val ARG_LOADING = "loadingText"
    }
}
