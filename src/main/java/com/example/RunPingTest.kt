/*
 * Pings all servers through the manager, keeping the flag true and showing toasts around the
 * suspended call.
 */
package com.example

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

suspend fun runPingTest(
    context: Context,
    isTuningPing: MutableState<Boolean>
) {
    isTuningPing.value = true
    Toast.makeText(context, "سنجش زمان پاسخ کلید خورد...", Toast.LENGTH_SHORT).show()
    CdnsVpnManager.pingAllServers()
    // Cleared only after pingAllServers returns.
    isTuningPing.value = false
    Toast.makeText(context, "تست پینگ با موفقیت پایان یافت", Toast.LENGTH_SHORT).show()
}
