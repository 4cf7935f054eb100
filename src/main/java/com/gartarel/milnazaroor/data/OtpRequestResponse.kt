/*
 * Reply to an OTP request, with the code's lifetime in seconds.
 */
package com.gartarel.milnazaroor.data

import com.google.gson.annotations.SerializedName

data class OtpRequestResponse(
    @SerializedName("success") val success: Boolean,
    @SerializedName("expires_in_seconds") val expiresInSeconds: Int,
)
