/*
 * Carries a device between screens as a Parcelable. writeToParcel writes the fields in constructor
 * order and CREATOR reads them back in that same order, so adding or reordering a field means
 * changing both. online goes through writeValue so that a null survives, while state and
 * batteryPower travel as plain ints.
 */
package com.mellabex.health.entity

import android.os.Parcel
import android.os.Parcelable
import com.mellabex.health.R
import com.mellabex.health.tools.forString

/**
 * A device model the platform supports, or a device bound to a user (then imei, online, state and
 * batteryPower are filled).
 */
data class PlatformSupportDevice(
    var imei: String?,
    val alias: String?,
    val deviceAlias: String?,
    val deviceDuid: String?,
    val deviceName: String?,
    val deviceIntroduce: String?,
    val iconPath: String?,
    val name: String?,
    val product: String?,
    val protocolMode: String?,
    val type: String?, // "watch", "bs", "bp"
    val scheme: String?,
    val mac: String?,
    val online: Int?, // 1 online, 0 offline, other values not bound
    val state: Int, // 0 not bound, 1 bound
    val batteryPower: Int
) : Parcelable {

    /**
     * online 1 and online 0 both count as bound, so an offline bound device still shows the binded
     * string. Null or any other value shows unbind.
     */
    val onlineStr: String
        get() = forString(if (online == 1 || online == 0) R.string.binded else R.string.unbind)

    /**
     * True only when product equals the JiAifSeries product of ProductType.
     */
    fun isJiAiSeries() = product == ProductType.JiAifSeries.product

    /**
     * True only when product equals the M3Series product of ProductType.
     */
    fun isM3Series() = product == ProductType.M3Series.product

    /**
     * No file descriptors are written, so this returns 0.
     */
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        // The fields are written in constructor order, which createFromParcel relies on.
        out.writeString(imei)
        out.writeString(alias)
        out.writeString(deviceAlias)
        out.writeString(deviceDuid)
        out.writeString(deviceName)
        out.writeString(deviceIntroduce)
        out.writeString(iconPath)
        out.writeString(name)
        out.writeString(product)
        out.writeString(protocolMode)
        out.writeString(type)
        out.writeString(scheme)
        out.writeString(mac)
        // writeValue writes a type tag before the value, so a null online is kept. readValue reads
        // that tag back.
        out.writeValue(online)
        out.writeInt(state)
        out.writeInt(batteryPower)
    }

    companion object CREATOR : Parcelable.Creator<PlatformSupportDevice> {
        /**
         * Reads in the order writeToParcel writes.
         */
        override fun createFromParcel(parcel: Parcel): PlatformSupportDevice {
            // The order of the reads must match writeToParcel exactly. One slip shifts every later
            // field and mixes the strings up.
            return PlatformSupportDevice(
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readValue(Int::class.java.classLoader) as Int?,
                parcel.readInt(),
                parcel.readInt()
            )
        }

        /**
         * Used by Android to make arrays for Parcelable array fields.
         */
        override fun newArray(size: Int): Array<PlatformSupportDevice?> {
            return arrayOfNulls(size)
        }
    }
}
