/*
 * Holds an AI-derived profile insight read from JSON, with each property bound to its snake_case
 * key by Gson's SerializedName.
 */
package com.gartarel.milnazaroor.data

import com.google.gson.annotations.SerializedName

/**
 * Scalar traits are nullable so an absent value stays distinct from a real one; lists default to
 * empty and the summary to an empty string when omitted from the constructor call.
 */
data class AIProfileInsight(
    @SerializedName("attachment_style")       val attachmentStyle: String?,
    @SerializedName("affection_level")        val affectionLevel: Int?,
    @SerializedName("fantasy_intensity")      val fantasyIntensity: Int?,
    @SerializedName("love_language")          val loveLanguage: String?,
    @SerializedName("bonding_style")          val bondingStyle: String?,
    @SerializedName("aesthetic_preferences")  val aestheticPreferences: List<String> = emptyList(),
    @SerializedName("lifestyle_tags")         val lifestyleTags: List<String> = emptyList(),
    @SerializedName("insecurity_score")       val insecurityScore: Int?,
    @SerializedName("source_signals")         val sourceSignals: List<String> = emptyList(),
    @SerializedName("summary_text")           val summaryText: String = "",
)
