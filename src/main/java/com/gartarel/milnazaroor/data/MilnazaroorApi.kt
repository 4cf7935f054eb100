/*
 * Declares the Retrofit calls the app makes to one backend: phone sign-in by one-time code,
 * profile status and onboarding, AI insights, matches, chat, learning controls and logout. Each
 * call is a suspend function that returns a Retrofit Response, so HTTP error statuses come back as
 * values that callers must check rather than as thrown exceptions.
 */
package com.gartarel.milnazaroor.data

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST

interface MilnazaroorApi {
    @POST("api/v1/auth/request-otp")
    suspend fun requestOtp(@Body payload: OtpRequest): Response<OtpRequestResponse>

    @POST("api/v1/auth/verify-otp")
    suspend fun verifyOtp(@Body payload: OtpVerifyRequest): Response<SessionResponse>

    @GET("api/v1/profile/status")
    suspend fun getProfileStatus(): Response<ProfileStatusResponse>

    /**
     * Saving onboarding and updating preferences both send and receive an OnboardingRequest, so
     * the server's reply is parsed into the same class.
     */
    @POST("api/v1/profile/onboarding")
    suspend fun saveOnboarding(@Body payload: OnboardingRequest): Response<OnboardingRequest>

    @PATCH("api/v1/profile/preferences")
    suspend fun updatePreferences(@Body payload: OnboardingRequest): Response<OnboardingRequest>

    @GET("api/v1/profile/ai-insights")
    suspend fun getAIInsights(): Response<AIProfileInsight>

    @GET("api/v1/matches")
    suspend fun getMatches(): Response<MatchesResponse>

    @POST("api/v1/chat/send")
    suspend fun sendChat(@Body payload: ChatRequest): Response<ChatResponse>

    @POST("api/v1/profile/reset-learning")
    suspend fun resetLearning(): Response<OkResponse>

    @POST("api/v1/profile/pause-learning")
    suspend fun pauseLearning(): Response<OkResponse>

    @POST("api/v1/auth/logout")
    suspend fun logout(): Response<OkResponse>
}
