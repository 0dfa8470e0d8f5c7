/*
 * Carries launch screen data and flattens it into an Android Parcel field by field, rebuilding it
 * in the same order.
 */
package com.mellabex.health.entity

import android.os.Parcel
import android.os.Parcelable

/**
 *  Description: 启动页内容相关信息
 */
data class LaunchScreenInfo(
    /** 跳转连接*/
    val link: String?,

    /** 图片名称*/
    val name: String?,

    /** 图片地址*/
    val pictureUrl: String?,

    /** 图片展示时间*/
    val showDuration: Int
    ) :Parcelable {
    /**
     * The write order must match the read order in createFromParcel, and the three strings may be
     * null.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(this.link)
        out.writeString(this.name)
        out.writeString(this.pictureUrl)
        out.writeInt(this.showDuration)
    }

    override fun describeContents(): Int {
        return 0
    }
    /**
     * Kotlin exposes this companion as the static CREATOR field that Parcelable lookups need.
     */
    companion object CREATOR : Parcelable.Creator<LaunchScreenInfo> {
        override fun createFromParcel(source: Parcel): LaunchScreenInfo {
            var mLaunchScreenInfo: LaunchScreenInfo = LaunchScreenInfo(
                source.readString(),
                source.readString(),
                source.readString(),
                source.readInt()
                )
            return mLaunchScreenInfo
        }

        /**
         * Returns size null slots for the framework to fill.
         */
        override fun newArray(size: Int): Array<LaunchScreenInfo?> {
            return arrayOfNulls(size)
        }
    }
}
