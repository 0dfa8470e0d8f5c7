/*
 * Concrete ResultBodyDataParser subclass whose result type is fixed to User.
 */
package com.mellabex.health.module.bind

import com.mellabex.health.entity.User
import com.mellabex.health.network.ResultBodyDataParser

class UserDataParser : ResultBodyDataParser<User>()
