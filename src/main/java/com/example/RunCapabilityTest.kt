/*
 * Runs the manager's advanced tests, keeping the flag true while the suspended call runs and
 * showing a toast before and after it.
 */
package com.example

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

suspend fun runCapabilityTest(
    context: Context,
    isTestingCapabilities: MutableState<Boolean>
) {
    // Set before the suspending call so observers see the test as running.
    isTestingCapabilities.value = true
    Toast.makeText(context, "هندشیک و تست عیب\u200cیابی پروتکل\u200cها آغاز شد...", Toast.LENGTH_SHORT).show()
    CdnsVpnManager.runAdvancedTests()
    isTestingCapabilities.value = false
    Toast.makeText(context, "تست پیشرفته پورت ۵۳ و DoH خاتمه یافت", Toast.LENGTH_SHORT).show()
}
