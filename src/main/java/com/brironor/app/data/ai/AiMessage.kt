package com.brironor.app.data.ai

import java.util.UUID

/** A message with role "user" or "assistant"; the answer's content grows chunk by chunk. */
class AiMessage(
    val id: String = UUID.randomUUID().toString(),
    val role: String,
    var content: String,
    val timestamp: Long = System.currentTimeMillis()
) {
    val isUser: Boolean get() = role == "user"
}
