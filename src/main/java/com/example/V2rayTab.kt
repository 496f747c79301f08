/*
 * Builds the V2Ray tab screen in Compose, along with its config card, config sheet and login
 * overlay. Shared state is read from CdnsVpnManager's StateFlows, and every user action goes back
 * to CdnsVpnManager, the auth repository or a use case. The screen itself keeps only local UI
 * state: the typed config text, whether the login dialog is shown, and which config's sheet is
 * open. Cards read their ping and speed results from maps keyed by config id. The login overlay
 * launches RequestOtpAction first and then VerifyOtpAction, both in the tab's coroutine scope.
 */
package com.example

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.di.DependenciesProvider
import com.example.ui.theme.elegantPrimary
import com.example.ui.theme.elegantTextPrimary
import com.example.ui.theme.elegantTextSecondary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The V2Ray tab: pricing notice, the account block, the V2Ray mode switch, the config field and one
 * card per config. The tab scrolls by itself, so the dashboard gives it a bounded height.
 */
@Composable
fun V2rayTab() {
    // The context is used for toasts and is passed to the refresh collector and to the login
    // dialog.
    val context = LocalContext.current
    // This scope is tied to this composition, so coroutines started from the tab, its cards or the
    // dialog are cancelled when V2rayTab leaves composition.
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current
    // Each of these values recomposes the tab when the manager emits. Collection pauses while the
    // lifecycle is below STARTED.
    val isV2rayEnabled by CdnsVpnManager.isV2rayEnabled.collectAsStateWithLifecycle()
    val configs by CdnsVpnManager.v2rayConfigs.collectAsStateWithLifecycle()
    val activeConfig by CdnsVpnManager.activeV2rayConfig.collectAsStateWithLifecycle()
    // Both result maps are keyed by config id and are looked up per card below.
    val pingResults by CdnsVpnManager.v2rayPingResults.collectAsStateWithLifecycle()
    val speedResults by CdnsVpnManager.v2raySpeedResults.collectAsStateWithLifecycle()
    val isLoggedIn by CdnsVpnManager.isLoggedIn.collectAsStateWithLifecycle()
    val userMobile by CdnsVpnManager.userMobile.collectAsStateWithLifecycle()
    val userPlan by CdnsVpnManager.userPlan.collectAsStateWithLifecycle()
    // These use plain remember, not rememberSaveable, so typed text and open dialogs are lost when
    // the activity is recreated.
    var configInput by remember { mutableStateOf("") }
    var showLoginDialog by remember { mutableStateOf(false) }
    // A non-null value means the sheet for that config is open; setting it back to null closes the
    // sheet.
    var sheetConfig by remember { mutableStateOf<V2RayConfig?>(null) }

    // The login dialog closes itself once the account is logged in.
    LaunchedEffect(isLoggedIn) {
        // This effect only closes the dialog; nothing here reopens it when isLoggedIn turns false.
        if (isLoggedIn) showLoginDialog = false
    }

    // A Box lets the login overlay stack on top of the scrolling column in the same area.
    Box(modifier = Modifier.fillMaxSize()) {
        // The padding comes after verticalScroll, so it sits inside the scrolled content and moves
        // with it.
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)
        ) {
            Card(modifier = Modifier.fillMaxWidth(), content = MainActivitySingletons.pricingNoticeCardContent)
            Spacer(Modifier.height(12.dp))

            // This block shows the account card when logged in and the login prompt button
            // otherwise.
            if (isLoggedIn) {
                Card(modifier = Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(12.dp)) {
                        Text(userMobile, color = elegantTextPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                        Text(userPlan, color = elegantTextSecondary, fontSize = 11.sp)
                        Spacer(Modifier.height(8.dp))
                        // Logout calls CdnsVpnManager first and then the auth repository.
                        Button(
                            onClick = {
                                CdnsVpnManager.logout()
                                DependenciesProvider.authRepository.logoutAndClearSession()
                            },
                            content = MainActivitySingletons.logoutButtonContent
                        )
                    }
                }
            } else {
                // This button only opens the dialog; the OTP request and verification happen
                // inside AccountLoginDialog.
                Button(
                    onClick = { showLoginDialog = true },
                    modifier = Modifier.fillMaxWidth(),
                    content = MainActivitySingletons.loginPromptButtonContent
                )
            }
            Spacer(Modifier.height(12.dp))

            // The whole row is the switch, so its label names it.
            Row(
                modifier = Modifier.fillMaxWidth()
                    .toggleable(value = isV2rayEnabled, role = Role.Switch, onValueChange = { CdnsVpnManager.setV2rayEnabled(it) }),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Weight 1f fills the remaining width, which pushes the Switch to the row's end.
                Text(
                    "حالت V2Ray",
                    modifier = Modifier.weight(1f),
                    color = elegantTextPrimary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold
                )
                // A null onCheckedChange stops the Switch from handling its own taps, so the row's
                // toggleable is the single handler.
                Switch(checked = isV2rayEnabled, onCheckedChange = null)
            }
            Spacer(Modifier.height(12.dp))

            // The paste icon replaces the whole input with the clipboard text. An empty clipboard
            // (null getText) leaves the input unchanged.
            OutlinedTextField(
                value = configInput,
                onValueChange = { configInput = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = MainActivitySingletons.configSchemesPlaceholder,
                trailingIcon = {
                    IconButton(
                        onClick = { clipboard.getText()?.let { configInput = it.text } },
                        content = MainActivitySingletons.pasteConfigIcon
                    )
                },
                singleLine = true
            )
            Spacer(Modifier.height(8.dp))
            Button(
                onClick = {
                    // A URL that V2rayTarget.parse refuses is not stored; the field keeps it for editing.
                    if (CdnsVpnManager.addV2rayConfig(configInput)) {
                        // The field is cleared only after a successful add.
                        configInput = ""
                    } else {
                        Toast.makeText(context, "لینک کانفیگ معتبر نیست", Toast.LENGTH_SHORT).show()
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                content = MainActivitySingletons.addConfigButtonContent
            )
            Spacer(Modifier.height(12.dp))

            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "کانفیگ\u200cها",
                    modifier = Modifier.weight(1f),
                    color = elegantTextPrimary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold
                )
                // The refresh collects the use case flow in the tab's scope, so leaving the tab
                // cancels the collection.
                IconButton(
                    onClick = {
                        // The collector toasts, so it runs on the main thread.
                        scope.launch(Dispatchers.Main) {
                            DependenciesProvider.getMyConnectionsUseCase().collect(MyConnectionsResultCollector(true, context))
                        }
                    },
                    content = MainActivitySingletons.refreshIcon
                )
            }

            // One card is drawn per config, in list order. Activity is matched by id: if
            // activeConfig has id "a", only the card with id "a" gets the border, and a null
            // activeConfig marks no card active.
            configs.forEach { config ->
                V2rayConfigCard(
                    config = config,
                    isActive = activeConfig?.id == config.id,
                    ping = pingResults[config.id],
                    speed = speedResults[config.id],
                    scope = scope,
                    onOpenSheet = { sheetConfig = config }
                )
                Spacer(Modifier.height(8.dp))
            }
        }

        // The dialog is drawn after the column inside the Box, so it covers the tab's content.
        if (showLoginDialog) {
            AccountLoginDialog(scope = scope, onDismiss = { showLoginDialog = false })
        }
    }
    // The sheet's copy action always uses the full configUrl, not the name or remarks shown on the
    // card.
    sheetConfig?.let { config ->
        V2rayConfigSheet(
            config = config,
            onCopy = { clipboard.setText(AnnotatedString(config.configUrl)) },
            onClose = { sheetConfig = null }
        )
    }
}

/**
 * Renders one config. Tapping the card or its radio button makes the config active, the menu opens
 * the sheet, the trash icon deletes at once, and the two test buttons launch coroutines in the
 * parent's scope. Results reach the card only through the ping and speed parameters.
 */
@Composable
private fun V2rayConfigCard(
    config: V2RayConfig,
    isActive: Boolean,
    ping: Long?,
    speed: Long?,
    scope: CoroutineScope,
    onOpenSheet: () -> Unit
) {
    // Only the active card gets the 1.5 dp primary-colour border.
    Card(
        onClick = { CdnsVpnManager.setActiveV2rayConfig(config) },
        modifier = Modifier.fillMaxWidth(),
        border = if (isActive) BorderStroke(1.5.dp, elegantPrimary) else null
    ) {
        Column(Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The radio button repeats the card's click so either target selects the config.
                RadioButton(selected = isActive, onClick = { CdnsVpnManager.setActiveV2rayConfig(config) })
                Column(Modifier.weight(1f)) {
                    Text(config.name, color = elegantTextPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    Text(config.remarks, color = elegantTextSecondary, fontSize = 10.5.sp)
                }
                // The sheet's state lives in V2rayTab; this button only reports the tap through
                // onOpenSheet.
                IconButton(onClick = onOpenSheet) {
                    Icon(Icons.Default.MoreVert, contentDescription = "گزینه\u200cها", tint = elegantTextSecondary)
                }
                // The config is deleted with no confirmation step.
                IconButton(
                    onClick = { CdnsVpnManager.deleteV2rayConfig(config) },
                    content = MainActivitySingletons.deleteConfigIcon
                )
            }
            Spacer(Modifier.height(6.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Each tap launches a new test in the tab's scope, so leaving the tab cancels
                // tests still running.
                OutlinedButton(
                    onClick = { scope.launch { testConfigPing(config) } },
                    content = MainActivitySingletons.pingButtonContent
                )
                Spacer(Modifier.width(6.dp))
                OutlinedButton(
                    onClick = { scope.launch { testConfigSpeed(config) } },
                    content = MainActivitySingletons.speedTestButtonContent
                )
            }
            Spacer(Modifier.height(4.dp))
            // -1 marks a failed test; no entry means the config was not tested yet.
            val pingText = when {
                // For example, ping 120 shows "120 ms", -1 shows the failure text, and null shows
                // "---".
                ping == null -> "---"
                ping < 0 -> "ناموفق"
                else -> "$ping ms"
            }
            // The same mapping applies to speed: 350 shows "350 KB/s".
            val speedText = when {
                speed == null -> "---"
                speed < 0 -> "ناموفق"
                else -> "$speed KB/s"
            }
            // The line turns red only when the ping failed. A failed speed test alone keeps the
            // secondary colour.
            Text(
                "تأخیر: $pingText  |  سرعت: $speedText",
                color = if (ping != null && ping < 0) Color(0xFFFF6B6B) else elegantTextSecondary,
                fontSize = 10.5.sp
            )
        }
    }
}

/** Copy, share and send-to-client for one config, with a short guide. */
@Composable
private fun V2rayConfigSheet(config: V2RayConfig, onCopy: () -> Unit, onClose: () -> Unit) {
    // The context is used for the copy toast and for starting the share and view intents.
    val context = LocalContext.current
    // A back press or outside tap calls onClose, which clears sheetConfig in V2rayTab.
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(config.name, fontSize = 14.sp, fontWeight = FontWeight.Bold) },
        text = {
            Column {
                Text(
                    "برای استفاده در یک برنامه V2Ray، کانفیگ را کپی کنید و در برنامه وارد کنید، یا آن را مستقیم به کلاینت بفرستید.",
                    color = elegantTextSecondary,
                    fontSize = 11.sp,
                    lineHeight = 17.sp
                )
                Spacer(Modifier.height(12.dp))
                // The toast is shown right after onCopy writes the URL to the clipboard.
                Button(
                    onClick = {
                        onCopy()
                        Toast.makeText(context, "کانفیگ کپی شد", Toast.LENGTH_SHORT).show()
                    },
                    modifier = Modifier.fillMaxWidth(),
                    content = MainActivitySingletons.copyConfigButtonContent
                )
                Row {
                    OutlinedButton(
                        onClick = { shareConfig(context, config.configUrl) },
                        modifier = Modifier.weight(1f),
                        content = MainActivitySingletons.shareButtonContent
                    )
                    Spacer(Modifier.width(8.dp))
                    // Both buttons take weight 1f, so they split the row's width evenly around the
                    // spacer.
                    OutlinedButton(
                        onClick = { sendConfigToClient(context, config.configUrl) },
                        modifier = Modifier.weight(1f),
                        content = MainActivitySingletons.sendToClientButtonContent
                    )
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onClose, content = MainActivitySingletons.closeGuideButtonContent)
        }
    )
}

/**
 * Sends the URL as plain text through a chooser with no title, so the user picks the receiving app
 * each time.
 */
private fun shareConfig(context: Context, url: String) {
    val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url)
    context.startActivity(Intent.createChooser(send, null))
}

/**
 * The URL's scheme decides which installed app handles ACTION_VIEW. Only ActivityNotFoundException
 * is caught and turned into a toast; any other failure propagates.
 */
private fun sendConfigToClient(context: Context, url: String) {
    try {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    } catch (e: ActivityNotFoundException) {
        Toast.makeText(context, "برنامه کلاینت V2Ray پیدا نشد", Toast.LENGTH_SHORT).show()
    }
}

/**
 * Mobile number, then the code, in a dialog drawn over the tab (a TextField in a separate dialog
 * window can hang Robolectric's Compose tests). The actions run in the tab's scope, so their toasts
 * outlive the dialog, and on the main thread, where toasts are made.
 */
@Composable
private fun AccountLoginDialog(scope: CoroutineScope, onDismiss: () -> Unit) {
    val context = LocalContext.current
    // These are kept as MutableState objects rather than delegated vars, so they can be handed to
    // the action objects, which read and set them.
    val isLoading = remember { mutableStateOf(false) }
    val phoneInput = remember { mutableStateOf("") }
    val otpInput = remember { mutableStateOf("") }
    // Only RequestOtpAction receives this flag, so it alone can move the dialog to the code step.
    val isOtpRequested = remember { mutableStateOf(false) }
    // The scrim dismisses on any tap, with no ripple. The padding is applied inside the clickable,
    // so the 24 dp margin also dismisses.
    Box(
        modifier = Modifier.fillMaxSize()
            .background(Color.Black.copy(alpha = 0.5f))
            .clickable(interactionSource = null, indication = null, onClick = onDismiss)
            .padding(24.dp),
        contentAlignment = Alignment.Center
    ) {
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp)) {
                // The mobile field stays editable after a code has been requested.
                OutlinedTextField(
                    value = phoneInput.value,
                    onValueChange = { phoneInput.value = it },
                    label = MainActivitySingletons.mobileNumberLabel,
                    placeholder = MainActivitySingletons.mobileNumberPlaceholder,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                    singleLine = true
                )
                // The code field appears only once isOtpRequested is true.
                if (isOtpRequested.value) {
                    Spacer(Modifier.height(8.dp))
                    OutlinedTextField(
                        value = otpInput.value,
                        onValueChange = { otpInput.value = it },
                        label = MainActivitySingletons.otpCodeLabel,
                        placeholder = MainActivitySingletons.otpCodePlaceholder,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                        singleLine = true
                    )
                }
                Spacer(Modifier.height(12.dp))
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    TextButton(onClick = onDismiss) {
                        Text("انصراف")
                    }
                    Spacer(Modifier.width(8.dp))
                    // The single action button switches from request to verify. It is disabled
                    // while isLoading is true, and both actions receive isLoading.
                    if (!isOtpRequested.value) {
                        Button(
                            onClick = { scope.launch(Dispatchers.Main, block = RequestOtpAction(context, isLoading, phoneInput, isOtpRequested)) },
                            enabled = !isLoading.value
                        ) {
                            Text("دریافت کد")
                        }
                    } else {
                        Button(
                            onClick = { scope.launch(Dispatchers.Main, block = VerifyOtpAction(context, isLoading, phoneInput, otpInput)) },
                            enabled = !isLoading.value
                        ) {
                            Text("تایید و ورود")
                        }
                    }
                }
            }
        }
    }
}
