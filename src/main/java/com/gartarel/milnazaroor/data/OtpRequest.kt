/*
 * Body for requesting a one-time code; channel defaults to sms.
 */
package com.gartarel.milnazaroor.data

import com.google.gson.annotations.SerializedName

data class OtpRequest(
    @SerializedName("phone_number") val phoneNumber: String,
    @SerializedName("channel") val channel: String = "sms",
)
