package com.example.core

import android.content.Context

/**
 * Keeps the backend's bearer token in the app's SharedPreferences, so a restart stays logged in.
 */
class TokenManager(context: Context) {
    private val prefs = context.getSharedPreferences("auth_prefs", Context.MODE_PRIVATE)

    fun getToken(): String? = prefs.getString(KEY_TOKEN, null)

    fun saveToken(token: String) {
        prefs.edit().putString(KEY_TOKEN, token).apply()
    }

    fun clearToken() {
        prefs.edit().remove(KEY_TOKEN).apply()
    }

    fun hasToken(): Boolean = !getToken().isNullOrEmpty()

    private companion object {
        const val KEY_TOKEN = "auth_token"
    }
}
