/*
 * Holds one relative's record with nullable raw fields, plus computed properties that turn them
 * into localized labels, an avatar source and age text; name and relation compare familyUserId
 * with the signed-in user's uid from UserConfigMMKV.
 */
package com.mellabex.health.entity

import com.mellabex.health.R
import com.mellabex.health.mmkv.UserConfigMMKV
import com.mellabex.health.tools.calAge
import com.mellabex.health.tools.forString

data class RelativeX(
    val avatar: String?,
    val birthday: String?,
    val bpSwitch: Int?,
    val careEndTime: String?,
    val careRandomTime: String?,
    val careStartTime: String?,
    val careSwitch: Int?,
    val electric: String?,
    val email: String?,
    val familyUserId: String?,
    val fenceSwitch: Int?,
    val heartSwitch: Int?,
    val isFollow: Int,
    val mainUserId: String?,
    val nickName: String?,
    val fmNickName: String?,
    val orders: Int,
    val origin: String?,
    val phone: String?,
    val relation: String?,
    val riskList: String?,
    val riskStatus: Int?,
    val source: String?,
    val spo2Switch: Int?,
    val twSwitch: Int?,
    val userName: String?,
    val userNickName: String?,
    val memberState: Int?,
    val sex: Int?,// 0女 其他男
    val online: Int?, // 非null 已绑定  null 未绑定
){

    /**
     * Only nullness of online counts, so any value, 0 included, reads as bound.
     */
    val onlineStr: String
        get() {
            if(online == null)
                return forString(R.string.unbind)
            else
                return forString(R.string.binded)
        }

    /**
     * Yields the avatar string when non-empty, otherwise a mipmap id, hence type Any; a null sex
     * or any value but 0 picks the male image.
     */
    val requireAvatar: Any
        get() = if(!avatar.isNullOrEmpty()) avatar else if(sex == null || sex!=0) R.mipmap.img_def_avatar_male else R.mipmap.img_def_avatar_female


    val requireName:String?
        get(){
        // If no user is signed in, a null familyUserId equals the null uid and shows as me.
        return if(familyUserId == UserConfigMMKV.user?.uid){
            forString(R.string.me)
        }else{
            // Only null falls through, so an empty nickName is returned as is.
            nickName ?: userName ?: relation
        }
    }

    val requireRelation:String?
        get(){
            return if(familyUserId == UserConfigMMKV.user?.uid){
                forString(R.string.me)
            }else{
                relation
            }
        }

    val genderStr:String
        get() = if(sex == null || sex!=0) forString(R.string.male) else forString(R.string.female)

    val ageStr:String
        get() {
            // A non-empty birthday with age 0 or below still gives text, such as "0" plus the
            // unit; only a null or empty birthday gives "".
            return if(calAge(birthday) > 0){
                "${calAge(birthday).toInt()} ${forString(R.string.age_unit)}"
            }else if(!birthday.isNullOrEmpty()){
                "${calAge(birthday).toInt()} ${forString(R.string.age_unit)}"
            }else{
                ""
            }
        }
}
