package com.brironor.app.data.ai

import java.util.UUID

/** One chat; its messages are changed in place while an answer streams in. */
class AiChat(
    val id: String = UUID.randomUUID().toString(),
    var title: String,
    val messages: MutableList<AiMessage> = mutableListOf(),
    val createdAt: Long = System.currentTimeMillis(),
    var updatedAt: Long = createdAt
)
