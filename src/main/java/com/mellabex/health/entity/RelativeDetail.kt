/*
 * Extends User with the relative's device, follow, care-reminder and online state, and parcels
 * these added fields by hand. The constructor hands User fixed values. writeToParcel does not call
 * the User implementation, so inherited fields do not travel through the parcel. createFromParcel
 * reads in exactly the write order, with 0/1 flags before the nullable device and online values.
 */
package com.mellabex.health.entity

import android.os.Parcel
import android.os.Parcelable

class RelativeDetail(
    val deviceInfo: PlatformSupportDevice?,
    val state: Int,
    val deviceDuid: String?,   //佩戴的设备duid
    var isFollow: Int, //0未关注  1 已关注
    val imei: String?,
    var careSwitch: Int, //0关怀提醒已关闭  1 关怀提醒开启
    var careStartTime: String?, //关怀提醒开始时间
    var careEndTime: String?,     //关怀提醒结束时间
    val online: Int? //是否在线 数字  0 不在线  1 在线
) : User("", "", "", "", "", "", "", null, -1, null, 1, 0L, "", 0, "", 0, 0.0, 0.0, 0.0, 0, 0, 0, 0, "") {

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.apply {
            // After flag 1 the device writes itself into this parcel. The reader passes the same
            // parcel to PlatformSupportDevice.CREATOR at that point.
            if (deviceInfo == null) {
                writeInt(0)
            } else {
                writeInt(1)
                deviceInfo.writeToParcel(out, flags)
            }
            writeInt(state)
            writeString(deviceDuid)
            writeInt(isFollow)
            writeString(imei)
            writeInt(careSwitch)
            writeString(careStartTime)
            writeString(careEndTime)
            // For example, online 1 writes 1 and then 1, while null writes a single 0.
            if (online == null) {
                writeInt(0)
            } else {
                writeInt(1)
                writeInt(online)
            }
        }
    }

    companion object CREATOR : Parcelable.Creator<RelativeDetail> {
        override fun createFromParcel(parcel: Parcel): RelativeDetail {
            return RelativeDetail(
                if (parcel.readInt() == 0) {
                    null
                } else {
                    PlatformSupportDevice.CREATOR.createFromParcel(parcel)
                },
                parcel.readInt(),
                parcel.readString(),
                parcel.readInt(),
                parcel.readString(),
                parcel.readInt(),
                parcel.readString(),
                parcel.readString(),
                if (parcel.readInt() == 0) {
                    null
                } else {
                    parcel.readInt()
                }
            )
        }

        override fun newArray(size: Int): Array<RelativeDetail?> {
            return arrayOfNulls(size)
        }
    }


}
