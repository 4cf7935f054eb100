/*
 * Gson model of one match from the server: the matched user's id, a score, an explanation and
 * reason codes, read from snake_case keys.
 */
package com.gartarel.milnazaroor.data

import com.google.gson.annotations.SerializedName

data class MatchItem(
    @SerializedName("match_user_id")
    val matchUserId: String,
    @SerializedName("score")
    val score: Double,
    @SerializedName("explanation")
    val explanation: String,
    @SerializedName("reason_codes")
    val reasonCodes: List<String> = emptyList()
)
