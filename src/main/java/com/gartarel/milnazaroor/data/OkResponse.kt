/*
 * Gson body for replies that carry only a success flag.
 */
package com.gartarel.milnazaroor.data

import com.google.gson.annotations.SerializedName

data class OkResponse(@SerializedName("success") val success: Boolean)
