/*
 * Gson model of a chat reply, mapping snake_case JSON keys to the reply, summary segment and
 * follow-up question.
 */
package com.gartarel.milnazaroor.data

import com.google.gson.annotations.SerializedName

data class ChatResponse(
    @SerializedName("reply_text")
    val replyText: String,
    @SerializedName("summary_segment")
    val summarySegment: String,
    @SerializedName("follow_up_question")
    val followUpQuestion: String
)
