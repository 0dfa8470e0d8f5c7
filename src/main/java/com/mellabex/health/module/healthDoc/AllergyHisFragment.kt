/*
 * Converts allergy entries between the stored OtherHis record and the list's ItemOtherHis, keeping
 * only the allergy text and tagging saved records with type 0 and aty.userId.
 */
package com.mellabex.health.module.healthDoc

import com.mellabex.health.entity.ItemOtherHis
import com.mellabex.health.entity.OtherHis
import com.mellabex.health.mmkv.UserConfigMMKV

/**
 * 过敏史
 */
class AllergyHisFragment : OtherHisFragment() {

    override val hisType = 0

    override fun OtherHis.toItemHis() = ItemOtherHis(this.allergy)

    override fun ItemOtherHis.toOtherHis() = OtherHis(
        type = hisType,
        userUid = aty.userId,
        allergy = hisName
    )
}
