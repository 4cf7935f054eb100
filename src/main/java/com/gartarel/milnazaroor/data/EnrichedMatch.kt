/*
 * Holds a MatchItem's fields together with the matched user's profile: name, age, city,
 * occupation, bio, one prompt with its answer, and tags.
 */
package com.gartarel.milnazaroor.data

data class EnrichedMatch(
    val matchUserId: String,
    val score: Double,
    val explanation: String,
    val reasonCodes: List<String>,
    val name: String,
    val age: Int,
    val city: String,
    val occupation: String,
    val bio: String,
    val promptQuestion: String,
    val promptAnswer: String,
    val tags: List<String>
)
