/*
 * Person details, a prompt question with its answer, and tags; no Gson name annotations.
 */
package com.gartarel.milnazaroor.data

data class Persona(
    val name: String,
    val age: Int,
    val city: String,
    val occupation: String,
    val bio: String,
    val promptQuestion: String,
    val promptAnswer: String,
    val tags: List<String>,
)
