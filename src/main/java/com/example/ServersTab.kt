/*
 * Builds the servers screen as one scrolling column: two test buttons, a card for each server, a
 * button that opens a dialog for a new server, and a compact form that saves a custom record.
 * ServersTab collects the server list, the selection, the stored custom server and three result
 * maps from CdnsVpnManager, then hands each card its results by server id. Every write goes back
 * through the manager: selectServer on a card click, saveCustomServer from the form, and both from
 * CustomServerDialog. The two tests run in coroutines on the main dispatcher and share busy flags
 * with their buttons through MutableState objects.
 */
package com.example

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.ui.theme.elegantNavBar
import com.example.ui.theme.elegantOnPrimary
import com.example.ui.theme.elegantPrimary
import com.example.ui.theme.elegantTextPrimary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The form and the dialog both use this message, so each rejects a blank primary address with the
 * same toast.
 */
private const val EMPTY_PRIMARY_MESSAGE = "آدرس دی\u200cان\u200cاس اولیه را وارد کنید"

/** The servers tab: the cards, the ping and port 53 / DoH tests, and the custom server. */
@Composable
fun ServersTab() {
    // The context is used for toasts and is also handed to both test functions.
    val context = LocalContext.current
    // Toasts follow the suspending network calls: the scope keeps them on the main thread whatever
    // dispatcher the composition runs on.
    val scope = rememberCoroutineScope { Dispatchers.Main }
    // Each flow is collected only while the lifecycle is at least STARTED, and any emission
    // recomposes the whole column, including every card.
    val servers by CdnsVpnManager.servers.collectAsStateWithLifecycle()
    val selectedServer by CdnsVpnManager.selectedServer.collectAsStateWithLifecycle()
    val customServer by CdnsVpnManager.customServer.collectAsStateWithLifecycle()
    val pingResults by CdnsVpnManager.pingResults.collectAsStateWithLifecycle()
    val stdTestResults by CdnsVpnManager.stdTestResults.collectAsStateWithLifecycle()
    val dohTestResults by CdnsVpnManager.dohTestResults.collectAsStateWithLifecycle()
    // These stay MutableState objects rather than delegated properties because the objects
    // themselves go to runPingTest and runCapabilityTest, so a value those calls write reaches the
    // matching button's enabled flag and label.
    val isTuningPing = remember { mutableStateOf(false) }
    val isTestingCapabilities = remember { mutableStateOf(false) }
    // This flag alone decides whether the dialog is in the composition.
    var showCustomDialog by remember { mutableStateOf(false) }
    // The compact form starts from the stored custom record.
    var recordPrimary by remember(customServer) { mutableStateOf(customServer?.primaryIp ?: "") }
    // Both fields are keyed on customServer, so a newly stored record replaces anything typed but
    // not saved. A null record gives empty fields.
    var recordSecondary by remember(customServer) { mutableStateOf(customServer?.secondaryIp ?: "") }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // While the flag is true the button is disabled, so a second tap cannot start another
            // test until the flag goes back to false.
            OutlinedButton(
                onClick = { scope.launch { runPingTest(context, isTuningPing) } },
                enabled = !isTuningPing.value,
                modifier = Modifier.weight(1f)
            ) {
                Text(if (isTuningPing.value) "در حال سنجش…" else "سنجش پینگ", fontSize = 11.sp)
            }
            OutlinedButton(
                onClick = { scope.launch { runCapabilityTest(context, isTestingCapabilities) } },
                enabled = !isTestingCapabilities.value,
                modifier = Modifier.weight(1f)
            ) {
                Text(if (isTestingCapabilities.value) "در حال تست…" else "تست پورت ۵۳ و DoH", fontSize = 11.sp)
            }
        }

        // Every server gets a card at once, not lazily, because the column scrolls as a whole.
        // Selection compares ids, and a server with no entry in a result map passes null for that
        // result.
        servers.forEach { srv ->
            ServerCard(
                srv,
                srv.id == selectedServer.id,
                pingResults[srv.id],
                stdTestResults[srv.id],
                dohTestResults[srv.id]
            ) { CdnsVpnManager.selectServer(srv) }
        }

        // This only sets the flag; the dialog itself is composed after the column, outside the
        // scrolling content.
        OutlinedButton(onClick = { showCustomDialog = true }, modifier = Modifier.fillMaxWidth()) {
            Text("افزودن سرور سفارشی", fontSize = 12.sp)
        }

        Card(
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(containerColor = elegantNavBar.copy(alpha = 0.6f))
        ) {
            Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("رکورد سفارشی", color = elegantTextPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                OutlinedTextField(
                    value = recordPrimary,
                    onValueChange = { recordPrimary = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = MainActivitySingletons.customPrimaryDnsLabel,
                    placeholder = MainActivitySingletons.customPrimaryDnsPlaceholder,
                    singleLine = true
                )
                OutlinedTextField(
                    value = recordSecondary,
                    onValueChange = { recordSecondary = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = MainActivitySingletons.customSecondaryDnsLabel,
                    placeholder = MainActivitySingletons.customSecondaryDnsPlaceholder,
                    singleLine = true
                )
                Button(
                    onClick = {
                        if (recordPrimary.isBlank()) {
                            Toast.makeText(context, EMPTY_PRIMARY_MESSAGE, Toast.LENGTH_SHORT).show()
                        } else {
                            // Unlike the dialog, this save leaves the selected server as it is.
                            CdnsVpnManager.saveCustomServer(recordPrimary.trim(), recordSecondary.trim())
                            Toast.makeText(context, "تنظیم رکوردی ذخیره شد", Toast.LENGTH_SHORT).show()
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = elegantPrimary, contentColor = elegantOnPrimary),
                    content = MainActivitySingletons.saveRecordSettingsButtonContent
                )
            }
        }
    }

    // When the flag turns false, the dialog leaves the composition and its remembered fields are
    // dropped, so reopening it starts with empty inputs.
    if (showCustomDialog) {
        CustomServerDialog(onDismiss = { showCustomDialog = false })
    }
}

/** Adds a custom server and applies it as the active one. */
@Composable
private fun CustomServerDialog(onDismiss: () -> Unit) {
    val context = LocalContext.current
    // These values have no key and last only while the dialog stays open.
    var primary by remember { mutableStateOf("") }
    var secondary by remember { mutableStateOf("") }
    // A tap outside, the back action and the close icon all run onDismiss, which discards what was
    // typed without saving it.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("تعریف سرور جدید", modifier = Modifier.weight(1f), fontSize = 16.sp, fontWeight = FontWeight.Bold)
                IconButton(onClick = onDismiss, content = MainActivitySingletons.closeIcon)
            }
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = primary,
                    onValueChange = { primary = it },
                    label = MainActivitySingletons.primaryDnsLabel,
                    placeholder = MainActivitySingletons.primaryDnsPlaceholder,
                    singleLine = true
                )
                OutlinedTextField(
                    value = secondary,
                    onValueChange = { secondary = it },
                    label = MainActivitySingletons.secondaryDnsLabel,
                    placeholder = MainActivitySingletons.secondaryDnsPlaceholder,
                    singleLine = true
                )
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    if (primary.isBlank()) {
                        Toast.makeText(context, EMPTY_PRIMARY_MESSAGE, Toast.LENGTH_SHORT).show()
                    } else {
                        // The server returned by saveCustomServer is selected straight away, and
                        // then the dialog closes. On a blank primary the dialog stays open and
                        // keeps its input.
                        CdnsVpnManager.selectServer(CdnsVpnManager.saveCustomServer(primary.trim(), secondary.trim()))
                        onDismiss()
                    }
                },
                colors = ButtonDefaults.buttonColors(containerColor = elegantPrimary, contentColor = elegantOnPrimary),
                content = MainActivitySingletons.applyServerButtonContent
            )
        }
    )
}
