/*
 * Builds the Retrofit implementation of MilnazaroorApi against the base URL set by the build. Each
 * request first passes through an interceptor that adds a JSON content type, a per-install device
 * fingerprint and, when AuthSession holds a non-blank token, a bearer Authorization header. A
 * logging interceptor then records full bodies only in debug builds. AuthSession.init must have
 * run before the first request, because the interceptor reads the token from it.
 */
package com.gartarel.milnazaroor.data

import android.content.Context
import com.gartarel.milnazaroor.BuildConfig
import com.google.gson.GsonBuilder
import java.util.UUID
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {
    /**
     * Set by the build (the api.base.url Maven property). Retrofit requires a base URL that ends in
     * "/", so keep the trailing slash.
     */
    val apiBaseUrl: String = BuildConfig.API_BASE_URL

    /**
     * In-memory copy of the fingerprint, null until the first request loads or creates it; later
     * calls skip shared preferences.
     */
    private var deviceFingerprint: String? = null

    // Stable per-install id, created once and kept in shared preferences
    @Synchronized
    private fun getFingerprint(context: Context): String {
        if (deviceFingerprint == null) {
            val prefs = context.getSharedPreferences("milnazaroor_device", Context.MODE_PRIVATE)
            var fp = prefs.getString("fingerprint", null)
            // On a fresh install no value is stored, so a random UUID with a dfp- prefix is made
            // and saved asynchronously with apply.
            if (fp == null) {
                fp = "dfp-${UUID.randomUUID()}"
                prefs.edit().putString("fingerprint", fp).apply()
            }
            deviceFingerprint = fp
        }
        return deviceFingerprint!!
    }

    fun create(context: Context): MilnazaroorApi {
        // Added after the header interceptor, so it logs the headers added there, with the
        // Authorization value masked.
        val logging = HttpLoggingInterceptor().apply {
            level = if (BuildConfig.DEBUG) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE
            redactHeader("Authorization")
        }
        val client = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .addInterceptor { chain ->
                val fingerprint = getFingerprint(context)
                val accessToken = AuthSession.getAccessToken()
                val requestBuilder = chain.request().newBuilder()
                    .addHeader("Content-Type", "application/json")
                    .addHeader("x-device-fingerprint", fingerprint)
                // A missing or blank token sends no Authorization header, so signed-out calls go
                // out without one.
                if (!accessToken.isNullOrBlank()) {
                    requestBuilder.addHeader("Authorization", "Bearer $accessToken")
                }
                chain.proceed(requestBuilder.build())
            }
            .addInterceptor(logging)
            .build()

        // Lenient parsing accepts slightly malformed JSON from the server instead of failing.
        val gson = GsonBuilder().setLenient().create()

        val retrofit = Retrofit.Builder()
            .baseUrl(apiBaseUrl)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()

        return retrofit.create(MilnazaroorApi::class.java)
    }
}
