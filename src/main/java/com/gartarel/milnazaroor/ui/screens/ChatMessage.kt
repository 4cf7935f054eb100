/*
 * Immutable chat entry: isUser marks the sender, and both optional extras default to null.
 */
package com.gartarel.milnazaroor.ui.screens

data class ChatMessage(
    val text: String,
    val isUser: Boolean,
    val summarySegment: String? = null,
    val followUp: String? = null
)
