/*
 * Binds ResultBodyDataParser to User, so response data parses into a User.
 */
package com.mellabex.health.module.home.mine

import com.mellabex.health.entity.User
import com.mellabex.health.network.ResultBodyDataParser

class LoadUserParser : ResultBodyDataParser<User>()
