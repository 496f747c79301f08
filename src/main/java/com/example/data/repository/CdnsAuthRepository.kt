/*
 * Defines the login and account-data contract. Network operations return Flows of ApiResult for
 * callers to collect, while token lookup, logout and the logged-in check are plain synchronous
 * calls.
 */
package com.example.data.repository

import com.example.core.ApiResult
import com.example.data.model.ConfigModel
import com.example.data.model.MyConnection
import com.example.data.model.OtpResponse
import com.example.data.model.UserProfileModel
import com.example.data.model.VerifyOtpResponse
import kotlinx.coroutines.flow.Flow

interface CdnsAuthRepository {
    fun requestOtp(mobile: String): Flow<ApiResult<OtpResponse>>
    fun verifyOtp(mobile: String, otp: String): Flow<ApiResult<VerifyOtpResponse>>
    fun getProfile(): Flow<ApiResult<UserProfileModel>>
    fun getConfigs(): Flow<ApiResult<List<ConfigModel>>>
    fun getMyConnections(): Flow<ApiResult<List<MyConnection>>>
    fun getSavedToken(): String?
    fun logoutAndClearSession()
    fun isUserLoggedIn(): Boolean
}
