/*
 * Gets a write token from the backend's STS endpoint, then posts each file's bytes,
 * Base64-encoded, to the backend's putObject endpoint along with the token and the object key. The
 * key the backend answers is returned. Folders and names come from the gen and Name helpers, which
 * put the uid and the current millis into the key. uploadFiles fetches one token for the whole
 * batch and reports percent progress after each file.
 */
package com.mellabex.health.oss

import android.util.Base64
import com.mellabex.health.constants.Constants
import com.mellabex.health.network.Api
import com.mellabex.health.network.ResultBodyDataParser
import com.mellabex.health.network.getRequest
import com.mellabex.health.network.postRequest
import java.io.File
import rxhttp.toParser

/**
 * Uploads pictures to the object storage: a write token from the backend (STS), then one put per
 * file. Each upload answers the object key; callers put the storage host in front of it.
 */
object OssKit {

    /**
     * Any field may be null. A null bucket falls back to Constants.Oss.BUCKET in putObject.
     */
    private class StsToken(val accessKeyId: String?, val securityToken: String?, val bucket: String?)

    fun genAvatarFolder(uid: String): String = "avatar/$uid/"

    /**
     * The millis make each call's name differ for one uid, e.g. u1_<millis>.jpg inside avatar/u1/.
     */
    fun avatarName(uid: String, suffix: String): String = "${uid}_${System.currentTimeMillis()}$suffix"

    fun genSurveyReportPicFolder(uid: String): String = "surveyReport/$uid/"

    fun surveyReportPicName(uid: String, suffix: String): String = "${uid}_${System.currentTimeMillis()}$suffix"

    fun genFeedbackPicFolder(uid: String): String = "feedback/$uid/"

    fun feedbackPicName(uid: String, suffix: String): String = "${uid}_${System.currentTimeMillis()}$suffix"

    /**
     * Fetches its own token. Progress is reported as 0 before the upload and 100 after it, with
     * nothing in between.
     */
    suspend fun uploadFile(prefix: String, fileName: String, path: String, progress: (Int) -> Unit): String {
        progress(0)
        return putObject(writeToken(), prefix + fileName, path).also { progress(100) }
    }

    /** [name] is the first file's name; the others get "_1", "_2"... before the suffix. Null when [paths] is empty. */
    suspend fun uploadFiles(folder: String, name: String, paths: List<String>, block: (Int) -> Unit): List<String>? {
        if (paths.isEmpty()) return null
        val token = writeToken()
        block(0)
        return paths.mapIndexed { index, path ->
            val fileName = if (index == 0) name else name.substringBeforeLast(".") + "_$index" +
                    name.substring(name.lastIndexOf('.').takeIf { it >= 0 } ?: name.length)
            // Progress is reported after each file: with three files 33, 66, 100 (integer
            // division).
            putObject(token, folder + fileName, path).also { block((index + 1) * 100 / paths.size) }
        }
    }

    private suspend fun writeToken(): StsToken =
        getRequest(Api.Oss.GET_WRITE_TOKEN, HashMap()).toParser(object : ResultBodyDataParser<StsToken>() {}).await()

    /**
     * Reads the whole file into memory before encoding. A missing path throws, and that fails the
     * upload of the whole batch.
     */
    private suspend fun putObject(token: StsToken, key: String, path: String): String =
        postRequest("/oss/putObject", hashMapOf(
            "bucket" to (token.bucket ?: Constants.Oss.BUCKET),
            "accessKeyId" to token.accessKeyId,
            "securityToken" to token.securityToken,
            "key" to key,
            "content" to Base64.encodeToString(File(path).readBytes(), Base64.NO_WRAP)
        )).toParser(object : ResultBodyDataParser<String>() {}).await()
}
