package com.example

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.net.VpnService
import android.provider.Settings
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.ui.theme.elegantGreyIconBg
import com.example.ui.theme.elegantNavBar
import com.example.ui.theme.elegantOnPrimary
import com.example.ui.theme.elegantPrimary
import com.example.ui.theme.elegantTextPrimary
import com.example.ui.theme.elegantTextSecondary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** The connection tab: battery and V2Ray cards, the state, connect/disconnect and the DNS mode. */
@Composable
fun HomeTab() {
    val context = LocalContext.current
    // Toasts follow the suspending network calls: the scope keeps them on the main thread whatever
    // dispatcher the composition runs on.
    val scope = rememberCoroutineScope { Dispatchers.Main }
    val vpnState by CdnsVpnManager.vpnState.collectAsStateWithLifecycle()
    val isDohMode by CdnsVpnManager.isDohMode.collectAsStateWithLifecycle()
    val isV2rayEnabled by CdnsVpnManager.isV2rayEnabled.collectAsStateWithLifecycle()
    val isBatteryOptimized by CdnsVpnManager.isBatteryOptimized.collectAsStateWithLifecycle()
    val selectedServerState = CdnsVpnManager.selectedServer.collectAsStateWithLifecycle()

    val startVpn = {
        context.startService(Intent(context, CdnsVpnService::class.java).setAction(CdnsVpnService.ACTION_START))
    }
    // The system's VPN consent screen; the service starts only when the user accepts.
    val vpnConsent = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) startVpn()
    }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        if (isBatteryOptimized) {
            Card(
                onClick = {
                    context.startActivity(
                        Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + context.packageName))
                    )
                },
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = elegantNavBar),
                content = MainActivitySingletons.batteryOptimizationCardContent
            )
        }
        if (isV2rayEnabled) {
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = elegantNavBar),
                content = MainActivitySingletons.v2rayModeCardContent
            )
        }

        val (stateText, stateColor) = when (vpnState) {
            CdnsVpnManager.VpnState.CONNECTED -> "متصل" to Color(0xFF38EF7D)
            CdnsVpnManager.VpnState.DISCONNECTED -> "قطع" to elegantTextSecondary
            CdnsVpnManager.VpnState.ERROR -> "خطا در اتصال" to Color(0xFFFF6B6B)
        }
        Text("وضعیت: $stateText", color = stateColor, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Text("سرور فعال: " + selectedServerState.value.nameFa, color = elegantTextPrimary, fontSize = 13.sp)

        val connected = vpnState == CdnsVpnManager.VpnState.CONNECTED
        Button(
            onClick = {
                if (connected) {
                    context.startService(Intent(context, CdnsVpnService::class.java).setAction(CdnsVpnService.ACTION_STOP))
                } else {
                    val consent = VpnService.prepare(context)
                    if (consent != null) vpnConsent.launch(consent) else startVpn()
                }
            },
            modifier = Modifier.fillMaxWidth().height(52.dp),
            colors = ButtonDefaults.buttonColors(containerColor = elegantPrimary, contentColor = elegantOnPrimary)
        ) {
            Text(if (connected) "قطع اتصال" else "برقراری اتصال", fontWeight = FontWeight.Bold)
        }

        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Button(
                onClick = { CdnsVpnManager.setDohMode(false) },
                modifier = Modifier.weight(1f),
                colors = modeButtonColors(!isDohMode),
                content = MainActivitySingletons.standardDnsButtonContent
            )
            Button(
                onClick = {
                    // DoH is taken only when the server has a DoH URL and a DoH query to it answers.
                    if (selectedServerState.value.dohUrl.isNullOrEmpty()) {
                        Toast.makeText(context, "این سرور از DoH پشتیبانی نمی\u200cکند", Toast.LENGTH_SHORT).show()
                    } else {
                        scope.launch {
                            if (checkDohOk(selectedServerState)) {
                                CdnsVpnManager.setDohMode(true)
                            } else {
                                Toast.makeText(context, "تست DoH این سرور ناموفق بود", Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                },
                modifier = Modifier.weight(1f),
                colors = modeButtonColors(isDohMode),
                content = MainActivitySingletons.dohButtonContent
            )
        }
    }
}

@Composable
private fun modeButtonColors(active: Boolean) = if (active) {
    ButtonDefaults.buttonColors(containerColor = elegantPrimary, contentColor = elegantOnPrimary)
} else {
    ButtonDefaults.buttonColors(containerColor = elegantGreyIconBg, contentColor = elegantTextSecondary)
}
