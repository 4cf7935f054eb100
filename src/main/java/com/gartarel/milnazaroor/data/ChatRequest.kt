package com.gartarel.milnazaroor.data

import com.google.gson.annotations.SerializedName

/**
 * Body of the coach chat call.
 */
data class ChatRequest(@SerializedName("message") val message: String)
