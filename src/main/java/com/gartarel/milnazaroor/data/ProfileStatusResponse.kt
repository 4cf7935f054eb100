/*
 * Profile status reply; only firstName is nullable, so it may be absent or null.
 */
package com.gartarel.milnazaroor.data

import com.google.gson.annotations.SerializedName

data class ProfileStatusResponse(
    @SerializedName("onboarding_complete") val onboardingComplete: Boolean,
    @SerializedName("first_name") val firstName: String?,
    @SerializedName("learning_paused") val learningPaused: Boolean,
)
