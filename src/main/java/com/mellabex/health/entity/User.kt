/*
 * The derived getters (completeness, avatar, gender and age text, birthday time) read the mutable
 * fields on each access, so they follow updateInfo at once. writeToParcel and createFromParcel
 * must list the fields in the same order. Nullable Int and Long fields travel through writeValue
 * and readValue, and the rest as plain types.
 */
package com.mellabex.health.entity

import android.os.Parcel
import android.os.Parcelable
import com.mellabex.health.R
import com.mellabex.health.tools.calAge
import com.mellabex.health.tools.changeTimeToStamp
import com.mellabex.health.tools.forString

/**
 * The signed-in account or a family member's profile, as the server sends it and as it is kept
 * in storage. The session fields (token, imId) come only with sign-in.
 */
open class User(
    var uid: String,
    var token: String?,
    var nickName: String?,
    var fmNickName: String?,
    var userName: String?,
    var relation: String?,
    var mainUserId: String?,
    var avatar: String?,
    var sex: Int?, // 0 female, any other value male; -1 not set yet
    var birthday: String?, // "yyyy-MM-dd"
    var memberState: Int,
    var imId: Long?,
    var phone: String?,
    var age: Int,
    var email: String?,
    var riskStatus: Int,
    var height: Double,
    var weight: Double,
    var m62: Double,
    var stepTarget: Int?,
    var sleepTarget: Int?,
    var calorieTarget: Int?,
    var distanceTarget: Int?,
    var familyUserId: String?
) : Parcelable {

    /**
     * Profile setup asks for gender and birthday first, then height and weight; the profile is
     * complete once all four are set.
     */
    @get:JvmName("completeInfo")
    val isCompleteInfo: Boolean
        get() = (sex == 0 || sex == 1) && !birthday.isNullOrEmpty() && height > 0 && weight > 0

    /**
     * The property's getter is renamed to completeInfo on the JVM so that it does not clash with
     * this function. sex counts as set only when it is 0 or 1, so -1 or any other value leaves the
     * profile incomplete even though genderStr shows it as male.
     */
    fun isCompleteInfo() = isCompleteInfo

    /**
     * Gives either the avatar string or a drawable resource Int. A null sex falls back to male, as
     * in genderStr.
     */
    val requireAvatar: Any
        get() = if (!avatar.isNullOrEmpty()) avatar!! else if (sex == null || sex != 0) R.mipmap.img_def_avatar_male else R.mipmap.img_def_avatar_female

    /**
     * Only sex 0 gives female. Null, -1 and every other value give male.
     */
    val genderStr: String
        get() = if (sex == null || sex != 0) forString(R.string.male) else forString(R.string.female)

    val ageStr: String
        get() {
            // Empty when birthday is null or empty. Otherwise calAge's result is truncated with
            // toInt, so 34.9 shows as 34 followed by the age_unit string. The stored age field is
            // not used here.
            return if (!birthday.isNullOrEmpty()) {
                "${calAge(birthday).toInt()} ${forString(R.string.age_unit)}"
            } else {
                ""
            }
        }

    /**
     * Null when birthday is null; birthday must match "yyyy-MM-dd".
     */
    val birthdayTime: Long?
        get() = birthday?.let { changeTimeToStamp(it, "yyyy-MM-dd") }

    /**
     * Takes the profile fields of a freshly fetched record. The session (uid, token, imId) and the
     * goals, which have their own request, stay as they are.
     */
    fun updateInfo(other: User) {
        // mainUserId and familyUserId also stay as they are. Fields are copied one by one, so a
        // new constructor field that should refresh must be added here. age is copied as sent and
        // is not recomputed from birthday.
        nickName = other.nickName
        fmNickName = other.fmNickName
        userName = other.userName
        relation = other.relation
        avatar = other.avatar
        sex = other.sex
        birthday = other.birthday
        memberState = other.memberState
        phone = other.phone
        age = other.age
        email = other.email
        riskStatus = other.riskStatus
        height = other.height
        weight = other.weight
        m62 = other.m62
    }

    /**
     * No file descriptors are written, so this returns 0.
     */
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        // uid is non-null here, but createFromParcel reads it back with an empty-string fallback
        // because readString returns a nullable value.
        out.writeString(uid)
        out.writeString(token)
        out.writeString(nickName)
        out.writeString(fmNickName)
        out.writeString(userName)
        out.writeString(relation)
        out.writeString(mainUserId)
        out.writeString(avatar)
        // sex goes through writeValue so that null survives, because writeInt cannot carry it.
        out.writeValue(sex)
        out.writeString(birthday)
        out.writeInt(memberState)
        // imId is nullable, so it too goes through writeValue with its type tag.
        out.writeValue(imId)
        out.writeString(phone)
        out.writeInt(age)
        out.writeString(email)
        out.writeInt(riskStatus)
        // Height, weight and m62 are plain doubles, so they are never null.
        out.writeDouble(height)
        out.writeDouble(weight)
        out.writeDouble(m62)
        // The goals are nullable, so each goes through writeValue and is read back with readValue.
        out.writeValue(stepTarget)
        out.writeValue(sleepTarget)
        out.writeValue(calorieTarget)
        out.writeValue(distanceTarget)
        out.writeString(familyUserId)
    }

    companion object CREATOR : Parcelable.Creator<User> {
        /**
         * Reads in the order writeToParcel writes.
         */
        override fun createFromParcel(parcel: Parcel): User {
            // The arguments must follow the exact order of writeToParcel. A mismatch shifts every
            // later field, and a cast on readValue can then fail.
            return User(
                parcel.readString() ?: "",
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readValue(Int::class.java.classLoader) as Int?,
                parcel.readString(),
                parcel.readInt(),
                parcel.readValue(Long::class.java.classLoader) as Long?,
                parcel.readString(),
                parcel.readInt(),
                parcel.readString(),
                parcel.readInt(),
                parcel.readDouble(),
                parcel.readDouble(),
                parcel.readDouble(),
                parcel.readValue(Int::class.java.classLoader) as Int?,
                parcel.readValue(Int::class.java.classLoader) as Int?,
                parcel.readValue(Int::class.java.classLoader) as Int?,
                parcel.readValue(Int::class.java.classLoader) as Int?,
                parcel.readString()
            )
        }

        /**
         * Used by Android to make arrays for Parcelable array fields.
         */
        override fun newArray(size: Int): Array<User?> {
            return arrayOfNulls(size)
        }
    }
}
