package com.example.data.remote

import com.example.core.TokenManager
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Adds the stored bearer token to outgoing requests and clears the session when any response comes
 * back 401.
 */
class AuthInterceptor(
    private val tokenManager: TokenManager,
    private val onTokenExpired: () -> Unit
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        val token = tokenManager.getToken()

        val requestBuilder = originalRequest.newBuilder()
        
        // Add Authorization header if a token exists and header is not already set
        if (!token.isNullOrEmpty() && originalRequest.header("Authorization") == null) {
            requestBuilder.addHeader("Authorization", "Bearer $token")
        }

        val response = chain.proceed(requestBuilder.build())

        // Global Session Reset: If the server responds with HTTP 401 (Unauthorized), trigger session invalidation
        if (response.code == 401) {
            // Concurrent 401s run this block one at a time, but each one still clears the token
            // and calls onTokenExpired.
            synchronized(this) {
                tokenManager.clearToken()
                onTokenExpired()
            }
        }

        // The 401 response is passed back unchanged and is not retried.
        return response
    }
}
