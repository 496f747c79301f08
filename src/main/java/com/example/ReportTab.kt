/*
 * Shows the query log held by CdnsVpnManager as a list of cards under a header with the entry
 * count and a clear button. ReportTab collects the logs flow while the lifecycle is at least
 * STARTED, and each emission recomposes both the header count and the lazy list. LogRow draws one
 * entry, and clearing goes through CdnsVpnManager.clearLogs, so the screen changes only when the
 * flow emits again.
 */
package com.example

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.IconButton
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
import com.example.ui.theme.elegantNavBar
import com.example.ui.theme.elegantPrimary
import com.example.ui.theme.elegantTextPrimary
import com.example.ui.theme.elegantTextSecondary

/** The live report: every resolved or failed query, newest first, and clearing them. */
@Composable
fun ReportTab() {
    // The header count and the list's item count both read this one snapshot, so they always
    // agree.
    val logs by CdnsVpnManager.logs.collectAsStateWithLifecycle()
    Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                "گزارش کوئری\u200cها (${logs.size})",
                modifier = Modifier.weight(1f),
                color = elegantTextPrimary,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold
            )
            // The button does not touch logs directly; whatever clearLogs leaves reaches the
            // screen only through the next emission of the flow.
            IconButton(onClick = { CdnsVpnManager.clearLogs() }, content = MainActivitySingletons.clearLogsIcon)
        }
        // Items are keyed by entry id, and LazyColumn rejects two items with the same key, so ids
        // must be unique within one emission.
        LazyColumn(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The key lambda's type says Any?, but an entry's id is never null.
            @Suppress("UNCHECKED_CAST")
            items(
                count = logs.size,
                key = LogsTabKeyLambda({ (it as CdnsLogEntry).id }, logs) as (Int) -> Any,
                contentType = LogsTabContentTypeLambda(LogsTabNullContentTypeLambda, logs)
            ) { index ->
                LogRow(logs[index])
            }
        }
    }
}

@Composable
private fun LogRow(entry: CdnsLogEntry) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = elegantNavBar.copy(alpha = 0.6f))
    ) {
        Row(modifier = Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the text column the width left after the status text, so a long
            // domain wraps instead of pushing the status off the card.
            Column(modifier = Modifier.weight(1f)) {
                Text(entry.domain, color = elegantTextPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                // For an entry with isDoh false and durationMs 42, this reads as the server name,
                // then "• UDP • 42 ms".
                Text(
                    entry.serverName + " • " + (if (entry.isDoh) "DoH" else "UDP") + " • " + entry.durationMs + " ms",
                    color = elegantTextSecondary,
                    fontSize = 10.5.sp
                )
            }
            // Only the exact string SUCCESS is green; any other status, including a lowercase
            // success, is red.
            Text(
                entry.status,
                color = if (entry.status == "SUCCESS") Color(0xFF38EF7D) else Color(0xFFFF6B6B),
                fontSize = 10.5.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}
