package com.mellabex.health.module.home

import com.mellabex.health.entity.User
import com.mellabex.health.network.ResultBodyDataParser

/**
 * Parses the getFmBasic response data into a User for loadUserInfo.
 */
class FamilyBasicParser : ResultBodyDataParser<User>()
