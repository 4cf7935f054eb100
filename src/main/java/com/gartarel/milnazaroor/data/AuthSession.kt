/*
 * Keeps the signed-in user's access token, phone number and first name in a private
 * shared-preferences file. init must be called before any getter or setter, or the lateinit prefs
 * throws. Setters write asynchronously with apply, and passing null removes the key. signOut
 * clears all three values at once.
 */
package com.gartarel.milnazaroor.data

import android.content.Context
import android.content.SharedPreferences

object AuthSession {
    private const val PREFS_NAME = "milnazaroor_auth_session"
    private const val KEY_ACCESS_TOKEN = "access_token"
    private const val KEY_PHONE_NUMBER = "phone_number"
    private const val KEY_FIRST_NAME = "first_name"

    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    fun getAccessToken(): String? = prefs.getString(KEY_ACCESS_TOKEN, null)

    fun setAccessToken(value: String?) {
        prefs.edit().putString(KEY_ACCESS_TOKEN, value).apply()
    }

    fun getPhoneNumber(): String? = prefs.getString(KEY_PHONE_NUMBER, null)

    fun setPhoneNumber(value: String?) {
        prefs.edit().putString(KEY_PHONE_NUMBER, value).apply()
    }

    fun getFirstName(): String? = prefs.getString(KEY_FIRST_NAME, null)

    fun setFirstName(value: String?) {
        prefs.edit().putString(KEY_FIRST_NAME, value).apply()
    }

    /**
     * Only the token counts here; a stored phone number or name without a token is treated as
     * signed out.
     */
    fun isSignedIn(): Boolean = !getAccessToken().isNullOrBlank()

    fun signOut() {
        prefs.edit().clear().apply()
    }
}
