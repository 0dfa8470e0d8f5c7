/*
 * Holds one sleep statistic (a type code, a title and its duration figures) and flattens it into
 * an Android Parcel. CREATOR rebuilds it by reading the fields in the same order that
 * writeToParcel writes them.
 */
package com.mellabex.health.entity

import android.os.Parcel
import android.os.Parcelable

data class SleepStatisticVo(
    val type: Int,
    val title: String,
    val data: SleepDurationStatistics
) : Parcelable {

    companion object {
        /**
         * The type field holds one of these codes, 1 through 5.
         */
        const val TOTAL = 1
        const val DEEP = 2
        const val LOW = 3
        const val REM = 4
        const val AWAKE = 5

        @JvmField
        val CREATOR: Parcelable.Creator<SleepStatisticVo> =
            object : Parcelable.Creator<SleepStatisticVo> {

                override fun createFromParcel(parcel: Parcel): SleepStatisticVo {
                    // Reads int, string, then nested parcelable; a null title or data fails on the
                    // !! assertion rather than yielding a partial object.
                    return SleepStatisticVo(
                        parcel.readInt(),
                        parcel.readString()!!,
                        parcel.readParcelable<SleepDurationStatistics>(SleepDurationStatistics::class.java.classLoader)!!
                    )
                }

                override fun newArray(size: Int): Array<SleepStatisticVo?> {
                    return arrayOfNulls(size)
                }
            }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(type)
        parcel.writeString(title)
        parcel.writeParcelable(data, flags)
    }
}
