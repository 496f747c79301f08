/*
 * Checks an OTP for a mobile number through the repository and returns its result flow.
 */
package com.example.domain.usecase

import com.example.core.ApiResult
import com.example.data.model.VerifyOtpResponse
import com.example.data.repository.CdnsAuthRepository
import kotlinx.coroutines.flow.Flow

class VerifyOtpUseCase(private val repository: CdnsAuthRepository) {
    /**
     * Both arguments go to verifyOtp in this order, mobile first and then otp, unchanged and
     * unvalidated.
     */
    operator fun invoke(mobile: String, otp: String): Flow<ApiResult<VerifyOtpResponse>> {
        return repository.verifyOtp(mobile, otp)
    }
}
