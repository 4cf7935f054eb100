/*
 * Gson fills this immutable value from a JSON body holding success and accessToken.
 */
package com.gartarel.milnazaroor.data

import com.google.gson.annotations.SerializedName

data class SessionResponse(
    @SerializedName("success") val success: Boolean,
    @SerializedName("accessToken") val accessToken: String
)
