/*
 * Holds a bound relative's contact details and derives an avatar source and a creation time from
 * them.
 */
package com.mellabex.health.entity

import com.mellabex.health.R
import com.mellabex.health.tools.changeTimeToStamp

data class RelativeBind(
    val avatar: String?,
    val mainUserId: String?,
    val familyUserId: String?,
    val userName: String?,
    val nickName: String?,
    val relation: String?,
    val phone: String?,
    val email: String?,
    val createTime: String,
    val sex: Int?     // 0 女 1 男
) {
    /**
     * Gives the avatar string when it is non-empty, otherwise a drawable id: sex 0 gives the
     * female image, and 1 or null gives the male one.
     */
    val requireAvatar: Any get() {
        return if (!avatar.isNullOrEmpty()) avatar
        else {
            sex?.let {
                if (it == 0) R.mipmap.img_def_avatar_female
                else R.mipmap.img_def_avatar_male
            } ?: R.mipmap.img_def_avatar_male
        }
    }

    /**
     * Parsed again from createTime on every read.
     */
    val createTimeMillis: Long get() {
        return changeTimeToStamp(createTime, "yyyy-MM-dd HH:mm:ss")
    }
}
