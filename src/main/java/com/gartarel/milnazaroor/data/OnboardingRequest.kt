/*
 * Gson body that is sent for onboarding and preference updates, and that is also parsed from their
 * replies.
 */
package com.gartarel.milnazaroor.data

import com.google.gson.annotations.SerializedName

data class OnboardingRequest(
    @SerializedName("first_name") val firstName: String,
    @SerializedName("age") val age: Int,
    @SerializedName("city") val city: String,
    @SerializedName("bio") val bio: String = "",
    @SerializedName("min_distance_km") val minDistanceKm: Int,
    @SerializedName("max_distance_km") val maxDistanceKm: Int,
    @SerializedName("preference_tags") val preferenceTags: List<String>,
    @SerializedName("deal_breakers") val dealBreakers: List<String> = emptyList(),
)
