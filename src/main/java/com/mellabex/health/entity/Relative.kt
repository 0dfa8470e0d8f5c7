/*
 * Describes a family member with wear state, risk labels and a nested risk assessment, and is made
 * Parcelable by hand. writeToParcel and createFromParcel must visit the fields in the same order:
 * four strings, a flagged wearState, the string list, then a flagged RiskAssessment. Each nullable
 * non-string value is preceded by an int flag, 0 when absent and 1 when present.
 */
package com.mellabex.health.entity

import android.os.Parcel
import android.os.Parcelable

data class Relative(
    var familyUserId: String,      //用户id
    var nickName: String?,      //昵称
    var relation: String?,     //关系
    var avatar: String?,       //头像
    var wearState: Int?,    //佩戴状态
    var riskList: List<String>?,       //风险等级
    var riskAssessmentVo: RiskAssessment?
) : Parcelable {

    /**
     * The no-argument form leaves familyUserId empty and every other field null.
     */
    constructor() : this(
        "", null, null, null,
        null, null, null
    )

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.apply {
            writeString(familyUserId)
            writeString(nickName)
            writeString(relation)
            writeString(avatar)
            // For example, wearState 2 writes 1 and then 2, while null writes only 0, so the
            // reader checks the flag before reading a value.
            if (wearState == null) {
                writeInt(0)
            } else {
                writeInt(1)
                wearState?.let { writeInt(it) }
            }
            writeStringList(riskList)
            // The nested object writes itself into the same parcel right after its flag, so its
            // layout continues this one.
            if (riskAssessmentVo == null) {
                writeInt(0)
            } else {
                writeInt(1)
                riskAssessmentVo?.writeToParcel(out, flags)
            }

        }
    }

    companion object CREATOR : Parcelable.Creator<Relative> {
        override fun createFromParcel(parcel: Parcel): Relative {
            return Relative(
                parcel.readString()!!,
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                if (parcel.readInt() == 0) {
                    null
                } else {
                    parcel.readInt()
                },
                parcel.createStringArrayList(),
                if (parcel.readInt() == 0) {
                    null
                } else {
                    RiskAssessment.CREATOR.createFromParcel(parcel)
                }
            )
        }

        override fun newArray(size: Int): Array<Relative?> {
            return arrayOfNulls(size)
        }
    }


}
