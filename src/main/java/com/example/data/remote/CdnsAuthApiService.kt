/*
 * Declares the backend calls as suspend functions that Retrofit implements, resolving relative
 * paths against the configured base URL and converting JSON bodies with its converter. Chat reads
 * and sends share one path and differ only by HTTP method.
 */
package com.example.data.remote

import com.example.data.model.ChatMessage
import com.example.data.model.ChatSendRequest
import com.example.data.model.ConfigModel
import com.example.data.model.MyConnection
import com.example.data.model.OtpRequest
import com.example.data.model.OtpResponse
import com.example.data.model.UserProfileModel
import com.example.data.model.VerifyOtpRequest
import com.example.data.model.VerifyOtpResponse
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

interface CdnsAuthApiService {

    @POST("auth/request-otp")
    suspend fun requestOtp(@Body request: OtpRequest): OtpResponse

    @POST("auth/verify-otp")
    suspend fun verifyOtp(@Body request: VerifyOtpRequest): VerifyOtpResponse

    @GET("profile")
    suspend fun getProfile(): UserProfileModel

    @GET("configs")
    suspend fun getConfigs(): List<ConfigModel>

    /**
     * An absolute URL replaces the base URL entirely, so this request skips the versioned path
     * prefix that the other endpoints inherit.
     */
    @GET("https://api.backend.example/api/my-connections")
    suspend fun getMyConnections(): List<MyConnection>

    @GET("chat/messages")
    suspend fun getChatMessages(): List<ChatMessage>

    @POST("chat/messages")
    suspend fun sendChatMessage(@Body request: ChatSendRequest): ChatMessage
}
