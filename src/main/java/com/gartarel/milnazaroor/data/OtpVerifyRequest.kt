/*
 * Body that pairs a phone number with its one-time code for verification.
 */
package com.gartarel.milnazaroor.data

import com.google.gson.annotations.SerializedName

data class OtpVerifyRequest(
    @SerializedName("phone_number") val phoneNumber: String,
    @SerializedName("otp_code") val otpCode: String,
)
