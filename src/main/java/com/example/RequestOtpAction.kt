/*
 * Requests a one-time code for the number in phoneInput and drives Compose state around the call.
 * isLoading is raised before CdnsVpnManager.requestOtp and lowered after it returns, and
 * isOtpRequested is set only on success.
 */
package com.example

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class RequestOtpAction(
    private val context: Context,
    private val isLoading: MutableState<Boolean>,
    private val phoneInput: MutableState<String>,
    private val isOtpRequested: MutableState<Boolean>
) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope argument is not used, so the call suspends in the caller's coroutine.
     */
    override suspend fun invoke(scope: CoroutineScope): Unit {
        isLoading.value = true
        val success = CdnsVpnManager.requestOtp(phoneInput.value)
        isLoading.value = false
        if (success) {
            isOtpRequested.value = true
            Toast.makeText(context, "کد یکبار مصرف فرستاده شد. بخش پیامک‌ها را ببینید.", Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(context, "کارت با موفقیت شبیه‌سازی شد.", Toast.LENGTH_SHORT).show()
        }
    }
}
