/*
 * Measures and clears the app's internal and external cache folders, counting the external one
 * only while external storage is mounted.
 */
package com.mellabex.health.tools

import android.content.Context
import android.os.Environment
import com.zenlenix.jkit.FileKit

/**
 * 获取内存卡中的缓存文件大小
 */
@Throws(Exception::class)
internal fun Context.getTotalCacheSize(): String {
    var cacheSize = FileKit.getFolderSize(cacheDir)
    val externalCacheDir = this.externalCacheDir
    // The external cache counts only when storage is mounted and the directory is non-null; its
    // size is added to the internal total before formatting.
    if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {

        if (externalCacheDir != null)
            cacheSize += FileKit.getFolderSize(externalCacheDir)
    }
    return FileKit.toFormattedFileSize(cacheSize)
}

/**
 * 清除缓存目录和外部的缓存目录
 */
internal fun clearFileCache(context: Context) {
    FileKit.deleteDir(context.cacheDir)
    // The external cache is only deleted while external storage is mounted.
    if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
        FileKit.deleteDir(context.externalCacheDir)
    }
}
