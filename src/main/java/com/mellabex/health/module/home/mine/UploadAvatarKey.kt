/*
 * Uploads the file at path as the user's .jpg avatar, with its folder and name built from the uid.
 * It shows progress in the activity's dialog and returns OssKit's result.
 */
package com.mellabex.health.module.home.mine

import com.mellabex.health.entity.User
import com.mellabex.health.oss.OssKit

internal class UploadAvatarKey(val user: User, val path: String, val activity: UserInfoActivity) {
    suspend operator fun invoke(): String {
        val prefix = OssKit.genAvatarFolder(user.uid)
        val fileName = OssKit.avatarName(user.uid, ".jpg")
        return OssKit.uploadFile(prefix, fileName, path, ProgressTextCallback(activity))
    }
}
