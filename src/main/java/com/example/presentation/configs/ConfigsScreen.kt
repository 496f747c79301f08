/*
 * Shows the account's configs as a scrollable list of cards, driven by a single ApiResult state
 * from ConfigsViewModel. Loading shows a spinner. An error shows its message and a retry button
 * that calls loadConfigs again. Success draws one ConfigCard per config. Each card lays out its
 * fields through ConfigField, which puts a label and a value on one row and can colour the value,
 * as it does for the status.
 */
package com.example.presentation.configs

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.core.ApiResult
import com.example.data.model.ConfigModel
import com.example.ui.theme.elegantBorder
import com.example.ui.theme.elegantNavBar
import com.example.ui.theme.elegantPrimary
import com.example.ui.theme.elegantTextPrimary
import com.example.ui.theme.elegantTextSecondary

@Composable
fun ConfigsScreen(onBack: () -> Unit) {
    val viewModel: ConfigsViewModel = viewModel()
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so a
    // state emitted while the screen is in the background is picked up on return.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()

    Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "بازگشت", tint = elegantTextPrimary)
            }
            Spacer(modifier = Modifier.width(4.dp))
            Text(text = "کانفیگ‌های من", color = elegantTextPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(modifier = Modifier.height(12.dp))
        // weight(1f) gives this column the height left under the header. That bounded height is
        // what verticalScroll needs, and it keeps the back row fixed while only the content
        // scrolls.
        Column(
            modifier = Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            when (val state = uiState) {
                is ApiResult.Loading -> CircularProgressIndicator(color = elegantPrimary)
                is ApiResult.Error -> {
                    // A null message falls back to the fixed text, while an empty string is shown
                    // as it is, as blank.
                    Text(
                        text = state.message ?: "دریافت کانفیگ‌ها ناموفق بود.",
                        color = MaterialTheme.colorScheme.error,
                        fontSize = 12.sp
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    // Retry reuses the same view model and calls loadConfigs on it again.
                    OutlinedButton(onClick = { viewModel.loadConfigs() }) {
                        Text(text = "تلاش مجدد", color = elegantPrimary, fontSize = 12.sp)
                    }
                }
                is ApiResult.Success -> {
                    // With an empty list the notice shows and the loop below draws nothing, so the
                    // notice appears alone.
                    if (state.data.isEmpty()) {
                        Text(text = "کانفیگی برای حساب شما ثبت نشده است.", color = elegantTextSecondary, fontSize = 12.sp)
                    }
                    // forEach inside a scrolling Column composes every card at once, not lazily.
                    // Each card, the last one included, gets a 10 dp gap after it.
                    state.data.forEach { config ->
                        ConfigCard(config)
                        Spacer(modifier = Modifier.height(10.dp))
                    }
                }
            }
        }
    }
}

@Composable
private fun ConfigCard(config: ConfigModel) {
    // The card uses the nav-bar surface with a 30%-alpha outline, matching the profile card.
    Column(
        modifier = Modifier.fillMaxWidth()
            .background(elegantNavBar, RoundedCornerShape(14.dp))
            .border(1.dp, elegantBorder.copy(alpha = 0.3f), RoundedCornerShape(14.dp))
            .padding(14.dp)
    ) {
        Text(text = config.name, color = elegantTextPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        Spacer(modifier = Modifier.height(8.dp))
        ConfigField("شناسه (UUID)", config.uuid)
        ConfigField("تاریخ انقضا", config.expireDate)
        // The status stays the server's word; only "active" is shown in green, the rest in red.
        ConfigField(
            "وضعیت",
            config.status,
            if (config.status.equals("active", ignoreCase = true)) Color(0xFF2EAD63) else Color(0xFFE53935)
        )
        ConfigField("ترافیک مصرفی", config.trafficUsage)
        ConfigField("ترافیک باقی‌مانده", config.remainingTraffic)
    }
}

@Composable
private fun ConfigField(label: String, value: String, valueColor: Color = elegantTextPrimary) {
    // SpaceBetween pushes the label to the start edge and the value to the end edge of the row.
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp),
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        Text(text = label, color = elegantTextSecondary, fontSize = 11.5.sp)
        // The 8 dp spacer keeps the value apart from the label even when the value wraps and takes
        // all the remaining width.
        Spacer(modifier = Modifier.width(8.dp))
        // A long value such as the uuid wraps instead of pushing the label out.
        Text(
            text = value,
            modifier = Modifier.weight(1f, fill = false),
            color = valueColor,
            fontSize = 11.5.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
