/*
 * Converts medication entries between the stored OtherHis record and the list's ItemOtherHis,
 * carrying both the medication name and its date. Saved records are tagged with type 4 and
 * aty.userId.
 */
package com.mellabex.health.module.healthDoc

import com.mellabex.health.entity.ItemOtherHis
import com.mellabex.health.entity.OtherHis
import com.mellabex.health.mmkv.UserConfigMMKV

/**
 * 用药史
 */
class MedicineHisFragment : OtherHisFragment() {

    override val hisType = 4

    override fun OtherHis.toItemHis() = ItemOtherHis(
        this.medication,
        this.date
    )

    override fun ItemOtherHis.toOtherHis() = OtherHis(
        type = hisType,
        userUid = aty.userId,
        medication = hisName,
        date = date
    )
}
