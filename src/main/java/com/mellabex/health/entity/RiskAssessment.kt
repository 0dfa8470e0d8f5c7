/*
 * Parcelable type with no fields. It writes one int and discards it on read, always rebuilding an
 * empty instance.
 */
package com.mellabex.health.entity

import android.os.Parcel
import android.os.Parcelable

class RiskAssessment() : Parcelable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The reader must consume this same int to keep the parcel position aligned.
        parcel.writeInt(1)
    }

    companion object CREATOR : Parcelable.Creator<RiskAssessment> {
        override fun createFromParcel(parcel: Parcel): RiskAssessment {
            parcel.readInt()
            return RiskAssessment()
        }

        override fun newArray(size: Int): Array<RiskAssessment?> {
            return arrayOfNulls(size)
        }
    }
}
