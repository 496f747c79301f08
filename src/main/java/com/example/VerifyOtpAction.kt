/*
 * Checks the entered code against the phone number through CdnsVpnManager.verifyOtp, raising
 * isLoading before the call and lowering it after it returns, then shows a success or failure
 * toast.
 */
package com.example

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class VerifyOtpAction(
    private val context: Context,
    private val isLoading: MutableState<Boolean>,
    private val phoneInput: MutableState<String>,
    private val otpInput: MutableState<String>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope): Unit {
        isLoading.value = true
        val success = CdnsVpnManager.verifyOtp(phoneInput.value, otpInput.value)
        isLoading.value = false
        // Unlike RequestOtpAction, no state is changed on success; only a toast is shown.
        if (success) {
            Toast.makeText(context, "ورود با موفقیت به اتمام رسید", Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(context, "کد وارد شده خلاف صحت بررسی گردید", Toast.LENGTH_SHORT).show()
        }
    }
}
