/*
 * Binds ResultBodyDataParser to BloodSugarSummary and adds no members of its own.
 */
package com.mellabex.health.module.data.bloodSugar

import com.mellabex.health.entity.BloodSugarSummary
import com.mellabex.health.network.ResultBodyDataParser

class BsControlInfoParser : ResultBodyDataParser<BloodSugarSummary>()
