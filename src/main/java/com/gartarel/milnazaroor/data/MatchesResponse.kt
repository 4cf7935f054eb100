/*
 * Gson wrapper for the server's list of matches under the matches key.
 */
package com.gartarel.milnazaroor.data

import com.google.gson.annotations.SerializedName

data class MatchesResponse(
    @SerializedName("matches")
    val matches: List<MatchItem>
)
