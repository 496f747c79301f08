/*
 * Drives an OTP entry screen by exposing the typed code, a 120-second resend countdown, and the
 * loading, error and verified flags as state flows for the UI to observe. Construction starts the
 * countdown and an SMS listener at once. A code that arrives by SMS is written into the OTP state
 * and verified against the number stored by initMobileNumber. Verification and resend each collect
 * a use-case flow whose Loading, Success and Error results set these flags, and a successful
 * resend restarts the countdown. Clearing the model cancels the countdown and stops the SMS
 * listener.
 */
package com.example.presentation.otp

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.core.ApiResult
import com.example.core.SmsRetrieverHelper
import com.example.di.DependenciesProvider
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class OtpVerificationViewModel(application: Application) : AndroidViewModel(application) {

    private val verifyOtpUseCase = DependenciesProvider.verifyOtpUseCase
    private val requestOtpUseCase = DependenciesProvider.requestOtpUseCase
    private val smsRetrieverHelper = SmsRetrieverHelper(application)

    private var timerJob: Job? = null
    /**
     * Fallback number for verifyOtp when it is given null, as the SMS auto-verify path does; until
     * initMobileNumber runs it is null and auto-verify does nothing.
     */
    private var cachedMobile: String? = null

    private val _otp = MutableStateFlow("")
    val otp: StateFlow<String> = _otp.asStateFlow()

    private val _timerSeconds = MutableStateFlow(120)
    val timerSeconds: StateFlow<Int> = _timerSeconds.asStateFlow()

    private val _canResend = MutableStateFlow(false)
    val canResend: StateFlow<Boolean> = _canResend.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    private val _isVerified = MutableStateFlow(false)
    val isVerified: StateFlow<Boolean> = _isVerified.asStateFlow()

    init {
        startTimer()
        startSmsListening()
    }

    fun initMobileNumber(mobile: String) {
        this.cachedMobile = mobile
    }

    /**
     * Non-digits are stripped first, then a result longer than six digits is dropped whole and the
     * previous code kept: "12-34-567" becomes "1234567", seven digits, so nothing changes.
     */
    fun updateOtp(value: String) {
        val sanitized = value.filter { it.isDigit() }
        if (sanitized.length <= 6) {
            _otp.value = sanitized
            _errorMessage.value = null
        }
    }

    private fun startTimer() {
        // Cancelling the old job first stops a resend from leaving two loops decrementing the same
        // counter.
        timerJob?.cancel()
        _timerSeconds.value = 120
        _canResend.value = false

        timerJob = viewModelScope.launch {
            while (_timerSeconds.value > 0) {
                delay(1000)
                _timerSeconds.value -= 1
            }
            // Reached only when the count hits zero; a cancelled job stops inside delay and leaves
            // canResend false.
            _canResend.value = true
        }
    }

    private fun startSmsListening() {
        smsRetrieverHelper.startListening(object : SmsRetrieverHelper.SmsListener {
            override fun onOtpReceived(otp: String) {
                viewModelScope.launch {
                    _otp.value = otp
                    // Auto-verify the received code using the cached mobile number
                    verifyOtp(null) {}
                }
            }
        })
    }

    fun verifyOtp(mobile: String?, onSuccess: () -> Unit) {
        // An explicit number wins over the cached one; with neither, the call returns without
        // setting any error.
        val targetMobile = mobile ?: cachedMobile ?: return
        val currentOtp = _otp.value
        // Codes of four to six digits pass; shorter ones set an error and send no request.
        if (currentOtp.length < 4) {
            _errorMessage.value = "کد تایید نامعتبر است."
            return
        }

        viewModelScope.launch {
            verifyOtpUseCase.invoke(targetMobile, currentOtp).collect { result ->
                when (result) {
                    is ApiResult.Loading -> {
                        _isLoading.value = true
                        _errorMessage.value = null
                    }
                    is ApiResult.Success -> {
                        _isLoading.value = false
                        _isVerified.value = true
                        onSuccess()
                    }
                    is ApiResult.Error -> {
                        _isLoading.value = false
                        _errorMessage.value = result.message ?: "کد وارد شده اشتباه یا منقضی گردیده است."
                    }
                }
            }
        }
    }

    fun resendOtp(mobile: String?) {
        // Unlike verifyOtp, this has no cachedMobile fallback, and it is ignored until the
        // countdown reaches zero.
        val targetMobile = mobile ?: return
        if (!_canResend.value) return

        viewModelScope.launch {
            requestOtpUseCase.invoke(targetMobile).collect { result ->
                when (result) {
                    is ApiResult.Loading -> {
                        _isLoading.value = true
                        _errorMessage.value = null
                    }
                    is ApiResult.Success -> {
                        _isLoading.value = false
                        // Resets the count to 120 and turns resend off again until it expires.
                        startTimer()
                    }
                    is ApiResult.Error -> {
                        _isLoading.value = false
                        _errorMessage.value = result.message ?: "تلاش مجدد با خطا مواجه شد."
                    }
                }
            }
        }
    }

    override fun onCleared() {
        super.onCleared()
        timerJob?.cancel()
        // The SMS listener is stopped here so it does not outlive the model.
        smsRetrieverHelper.stopListening()
    }
}
