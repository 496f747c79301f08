/*
 * Holds the login screen's mobile number and the state of its OTP request as read-only state
 * flows. Typed input goes through updateMobile, which filters it. validateMobile checks the stored
 * number and sets or clears the error message. requestOtp runs that check first, then collects the
 * use case's results. It maps Loading, Success and Error onto isLoading, errorMessage and
 * isOtpRequested, and calls onSuccess on success.
 */
package com.example.presentation.login

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.core.ApiResult
import com.example.data.model.OtpResponse
import com.example.di.DependenciesProvider
import com.example.domain.usecase.RequestOtpUseCase
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class LoginViewModel : ViewModel() {

    private val requestOtpUseCase: RequestOtpUseCase = DependenciesProvider.requestOtpUseCase

    private val _mobile = MutableStateFlow("")
    val mobile: StateFlow<String> = _mobile.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    /**
     * Set to true only on a successful request and never reset in this class.
     */
    private val _isOtpRequested = MutableStateFlow(false)
    val isOtpRequested: StateFlow<Boolean> = _isOtpRequested.asStateFlow()

    /** Keeps only digits and ignores input longer than 11 digits */
    fun updateMobile(value: String) {
        // For example, "0912-345 6789" becomes "09123456789" (11 digits) and is stored; a 12-digit
        // result leaves the previous value unchanged.
        val filtered = value.filter { it.isDigit() }
        if (filtered.length <= 11) {
            _mobile.value = filtered
            // Each accepted edit clears any validation message.
            _errorMessage.value = null
        }
    }

    /** Validates mobile format: must start with 09 and have exactly 11 digits */
    fun validateMobile(): Boolean {
        val num = _mobile.value
        // Checks run in order, so only the first failing rule's message is shown; for example,
        // "9123" fails the prefix check before the length check.
        return when {
            num.isEmpty() -> {
                _errorMessage.value = "لطفا شماره موبایل خود را وارد نمایید."
                false
            }
            !num.startsWith("09") -> {
                _errorMessage.value = "شماره موبایل باید با ۰۹ شروع شود."
                false
            }
            num.length != 11 -> {
                _errorMessage.value = "شماره موبایل باید دقیقاً ۱۱ رقم باشد."
                false
            }
            else -> {
                _errorMessage.value = null
                true
            }
        }
    }

    /** Validates input and requests an OTP for the entered number */
    fun requestOtp(onSuccess: () -> Unit) {
        // Invalid input returns without launching, leaving the message set by validateMobile.
        if (!validateMobile()) return
        viewModelScope.launch {
            // The number is read once at launch, and onSuccess runs inside the collector on
            // viewModelScope's main dispatcher.
            requestOtpUseCase(mobile.value).collect { result: ApiResult<OtpResponse> ->
                when (result) {
                    is ApiResult.Success -> {
                        _isLoading.value = false
                        _isOtpRequested.value = true
                        onSuccess()
                    }
                    is ApiResult.Loading -> {
                        _isLoading.value = true
                        _errorMessage.value = null
                    }
                    is ApiResult.Error -> {
                        _isLoading.value = false
                        // Falls back to a fixed message when the error carries none.
                        _errorMessage.value = result.message ?: "پردازش درخواست پیامک ناموفق بود"
                    }
                }
            }
        }
    }
}
