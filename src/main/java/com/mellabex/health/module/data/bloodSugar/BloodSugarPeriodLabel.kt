/*
 * Maps a position to its label through forString, usable as an (Int) -> String.
 */
package com.mellabex.health.module.data.bloodSugar

import com.mellabex.health.tools.forString

object BloodSugarPeriodLabel: (Int) -> String {

    override fun invoke(position: Int): String = forString(position)

}
