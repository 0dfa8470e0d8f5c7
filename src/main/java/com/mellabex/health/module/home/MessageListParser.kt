package com.mellabex.health.module.home

import com.mellabex.health.entity.MessageItem
import com.mellabex.health.network.ResultBodyArrayParser

/**
 * Parses the msgList response array into MessageItem entries for refreshMsgNotify.
 */
class MessageListParser : ResultBodyArrayParser<MessageItem>()
