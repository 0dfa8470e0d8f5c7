/*
 * Small file helpers on Kotlin's File extensions: sizing and deleting trees, formatting byte
 * counts, and copying a content URI into a file.
 */
package com.zenlenix.jkit

import android.content.Context
import android.net.Uri
import java.io.File
import java.text.DecimalFormat

object FileKit {

    /** Total size in bytes of the files under folder (or of the file itself). */
    fun getFolderSize(folder: File?): Long =
        folder?.walkTopDown()?.filter { it.isFile }?.sumOf { it.length() } ?: 0L

    /** Deletes dir with everything under it. */
    fun deleteDir(dir: File?) {
        dir?.deleteRecursively()
    }

    /** e.g. 0B, 512B, 1.5KB, 12.25MB, 1GB. */
    fun toFormattedFileSize(size: Long): String {
        val format = DecimalFormat("#.##")
        return when {
            // Below 1024 the count is shown whole, with no decimals.
            size < 1024 -> "${size}B"
            // 1536 bytes gives 1536 / 1024.0 = 1.5, shown as 1.5KB; the #.## pattern keeps at most
            // two decimals and drops trailing zeros.
            size < 1024 * 1024 -> "${format.format(size / 1024.0)}KB"
            size < 1024 * 1024 * 1024 -> "${format.format(size / (1024.0 * 1024))}MB"
            else -> "${format.format(size / (1024.0 * 1024 * 1024))}GB"
        }
    }

    /** Copies what uri points at into dest, replacing it. */
    fun copyFileFromUri(context: Context, uri: Uri, dest: File) {
        // Creates missing parent folders so the output stream can be opened.
        dest.parentFile?.mkdirs()
        // If openInputStream returns null, the !! throws NullPointerException; use closes both
        // streams even when the copy fails.
        context.contentResolver.openInputStream(uri)!!.use { input ->
            dest.outputStream().use { input.copyTo(it) }
        }
    }
}
