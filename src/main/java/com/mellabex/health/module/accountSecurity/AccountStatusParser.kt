/*
 * Parses the account-status response body into an AccountStatus object for the account and
 * security screen.
 */
package com.mellabex.health.module.accountSecurity

import com.mellabex.health.entity.AccountStatus
import com.mellabex.health.network.ResultBodyDataParser

class AccountStatusParser:ResultBodyDataParser<AccountStatus>()
