/*
 * Carries one ad record: name, link, picture URL, language and remarks, keyed by a Long pid. It
 * implements Parcelable, so it can be written to and rebuilt from an Android Parcel.
 */
package com.mellabex.health.entity

import android.os.Parcel
import android.os.Parcelable

data class AdInfo(
    val createTime: String?,
    val duid: String?,
    val language: String?,
    val link: String?,
    val name: String?,
    val pictureUrl: String?,
    val pid: Long,
    val remarks: String?
) : Parcelable {
    /**
     * Writes the fields in declaration order, with pid written as a long in seventh place;
     * createFromParcel must read them back in exactly this order.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(createTime)
        parcel.writeString(duid)
        parcel.writeString(language)
        parcel.writeString(link)
        parcel.writeString(name)
        parcel.writeString(pictureUrl)
        parcel.writeLong(pid)
        parcel.writeString(remarks)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The Parcelable framework finds this companion through the name CREATOR. It rebuilds an
     * AdInfo by reading the fields in the order writeToParcel wrote them.
     */
    companion object CREATOR : Parcelable.Creator<AdInfo> {
        override fun createFromParcel(parcel: Parcel): AdInfo {
            return AdInfo(
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readLong(),
                parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<AdInfo?> {
            return arrayOfNulls(size)
        }
    }
}
