/*
 * Starts an OTP request for a mobile number by delegating to the repository's flow.
 */
package com.example.domain.usecase

import com.example.core.ApiResult
import com.example.data.model.OtpResponse
import com.example.data.repository.CdnsAuthRepository
import kotlinx.coroutines.flow.Flow

class RequestOtpUseCase(private val repository: CdnsAuthRepository) {
    /**
     * The mobile string is passed through as given, with no formatting or validation here.
     */
    operator fun invoke(mobile: String): Flow<ApiResult<OtpResponse>> = repository.requestOtp(mobile)
}
