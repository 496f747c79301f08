/*
 * Wraps each remote authentication and connection call in a cold Flow that first emits Loading,
 * then either Success with the response or Error with a user-facing message. For HTTP errors, the
 * message comes from the JSON error body when parseErrorMessage can read one; otherwise a fixed
 * message is used, usually with the status code. Network and other failures get fixed messages.
 * Successful OTP verification and profile fetches also push login state into CdnsVpnManager.
 * Verification stores the token through TokenManager, which isUserLoggedIn, getSavedToken and
 * logoutAndClearSession later read or clear.
 */
package com.example.data.repository

import com.example.CdnsVpnManager
import com.example.core.ApiResult
import com.example.core.TokenManager
import com.example.data.model.ConfigModel
import com.example.data.model.MyConnection
import com.example.data.model.OtpRequest
import com.example.data.model.OtpResponse
import com.example.data.model.UserProfileModel
import com.example.data.model.VerifyOtpRequest
import com.example.data.model.VerifyOtpResponse
import com.example.data.remote.CdnsAuthApiService
import com.squareup.moshi.Moshi
import java.io.IOException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import retrofit2.HttpException

class CdnsAuthRepositoryImpl(
    private val apiService: CdnsAuthApiService,
    private val tokenManager: TokenManager,
    private val moshi: Moshi
) : CdnsAuthRepository {

    /**
     * Each collection of this flow sends a new request. HttpException is caught before IOException
     * and Exception so that its status code and error body can be used.
     */
    override fun requestOtp(mobile: String): Flow<ApiResult<OtpResponse>> = flow {
        emit(ApiResult.Loading)
        try {
            val response = apiService.requestOtp(OtpRequest(mobile))
            emit(ApiResult.Success(response))
        } catch (e: HttpException) {
            // When the body yields no message, the status is appended, so a 503 with an empty body
            // gives the fixed text ending in 503.
            val errorMsg = parseErrorMessage(e) ?: "خطا در برقراری ارتباط با سرور • وضعیت ${e.code()}"
            emit(ApiResult.Error(e, errorMsg, e.code()))
        } catch (e: IOException) {
            emit(ApiResult.Error(e, "ارتباط اینترنتی شما قطع می‌باشد یا آدرس در دسترس نیست."))
        } catch (e: Exception) {
            emit(ApiResult.Error(e, "خطای نامشخص: ${e.localizedMessage}"))
        }
    }

    override fun verifyOtp(mobile: String, otp: String): Flow<ApiResult<VerifyOtpResponse>> = flow {
        emit(ApiResult.Loading)
        try {
            // The token is saved and login state is set before Success is emitted, so a collector
            // that sees Success can already read the token. If either step throws, the generic
            // Exception branch emits Error instead.
            val response = apiService.verifyOtp(VerifyOtpRequest(mobile, otp))
            // Save authentication token to storage
            tokenManager.saveToken(response.token)
            // Mark the user as logged in
            CdnsVpnManager.setUserLoggedIn(
                true,
                response.user.mobile,
                "طرح پیشفرض کاربر"
            )
            emit(ApiResult.Success(response))
        } catch (e: HttpException) {
            val errorMsg = parseErrorMessage(e) ?: "کد وارد شده خلاف صحت بررسی گردید یا وضعیت نامعتبر است"
            emit(ApiResult.Error(e, errorMsg, e.code()))
        } catch (e: IOException) {
            emit(ApiResult.Error(e, "بررسی کد به دلیل عدم دسترسی به اینترنت با شکست مواجه شد."))
        } catch (e: Exception) {
            emit(ApiResult.Error(e, "خطای غیرمنتظره تایید: ${e.localizedMessage}"))
        }
    }

    override fun getProfile(): Flow<ApiResult<UserProfileModel>> = flow {
        emit(ApiResult.Loading)
        try {
            val response = apiService.getProfile()
            // A successful profile fetch marks the user as logged in again, with the server's
            // mobile number and a fixed plan label.
            CdnsVpnManager.setUserLoggedIn(
                true,
                response.mobile,
                "اشتراک فعال با کیفیت بالا"
            )
            emit(ApiResult.Success(response))
        } catch (e: HttpException) {
            val errorMsg = parseErrorMessage(e) ?: "عدم موفقیت در دریافت مشخصات کاربری • وضعیت ${e.code()}"
            emit(ApiResult.Error(e, errorMsg, e.code()))
        } catch (e: IOException) {
            emit(ApiResult.Error(e, "خطا در برقراری شبکه هنگام دریافت پروفایل."))
        } catch (e: Exception) {
            emit(ApiResult.Error(e, "خطای دریافت مشخصات: ${e.localizedMessage}"))
        }
    }

    override fun getConfigs(): Flow<ApiResult<List<ConfigModel>>> = flow {
        emit(ApiResult.Loading)
        try {
            val response = apiService.getConfigs()
            emit(ApiResult.Success(response))
        } catch (e: HttpException) {
            val errorMsg = parseErrorMessage(e) ?: "دریافت کانکشن‌ها با شکست مواجه شد • وضعیت ${e.code()}"
            emit(ApiResult.Error(e, errorMsg, e.code()))
        } catch (e: IOException) {
            emit(ApiResult.Error(e, "عدم دسترسی به شبکه جهت واکشی اطلاعات کانکشن‌ها."))
        } catch (e: Exception) {
            emit(ApiResult.Error(e, "خطای دریافت کانکشن: ${e.localizedMessage}"))
        }
    }

    override fun getMyConnections(): Flow<ApiResult<List<MyConnection>>> = flow {
        emit(ApiResult.Loading)
        try {
            val response = apiService.getMyConnections()
            emit(ApiResult.Success(response))
        } catch (e: HttpException) {
            val errorMsg = parseErrorMessage(e) ?: "دریافت اطلاعات اتصال‌ها با شکست مواجه شد • وضعیت ${e.code()}"
            emit(ApiResult.Error(e, errorMsg, e.code()))
        } catch (e: IOException) {
            emit(ApiResult.Error(e, "عدم دسترسی به شبکه جهت واکشی اطلاعات اتصال‌ها."))
        } catch (e: Exception) {
            emit(ApiResult.Error(e, "خطای دریافت اتصال‌ها: ${e.localizedMessage}"))
        }
    }

    override fun isUserLoggedIn(): Boolean {
        val hasToken = tokenManager.hasToken()
        if (hasToken) {
            val savedToken = tokenManager.getToken()
            // Runs only when the manager reports exactly false; a null value does not compare
            // equal to false, so nothing is set then.
            if (savedToken != null && CdnsVpnManager.isLoggedIn.value == false) {
                // If we have a token, mark as logged in with placeholder details
                CdnsVpnManager.setUserLoggedIn(true, "", "در حال بروزرسانی...")
            }
        }
        // The result depends only on hasToken, not on whether getToken returned a value.
        return hasToken
    }

    override fun getSavedToken(): String? {
        return tokenManager.getToken()
    }

    override fun logoutAndClearSession() {
        // The stored token is cleared before the manager's logout runs.
        tokenManager.clearToken()
        CdnsVpnManager.logout()
    }

    // Reads "message", falling back to "error", from a JSON error body
    private fun parseErrorMessage(httpException: HttpException): String? {
        return try {
            // A missing response or error body yields null, which makes the caller fall back to
            // its fixed message.
            httpException.response()?.errorBody()?.string()?.let { errorResponseStr ->
                val adapter = moshi.adapter(Map::class.java)
                val errorMap = adapter.fromJson(errorResponseStr)
                val messageVal = errorMap?.get("message") as? String
                val errorVal = errorMap?.get("error") as? String
                // For {"message":"Bad","error":"x"} this returns "Bad", and for {"error":"x"} it
                // returns "x". A non-string message fails the safe cast and also falls back to
                // "error".
                messageVal ?: errorVal
            }
        } catch (e: Exception) {
            // Malformed JSON or any read failure also yields null instead of propagating.
            null
        }
    }
}
