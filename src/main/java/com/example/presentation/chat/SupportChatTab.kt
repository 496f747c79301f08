/*
 * Draws the support chat screen. Logged-out users see only a way to login. Logged-in users get a
 * header, an error line, the message list and an input row. The messages, the sync flag and the
 * last sync result are all collected from ChatViewModel, and the sync, clear and send buttons call
 * back into it. The screen itself holds only the text being typed and the list's scroll position.
 * ChatBubble draws each message, placing it by sender and marking those not yet synced.
 */
package com.example.presentation.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.CdnsVpnManager
import com.example.core.ApiResult
import com.example.data.model.ChatMessage
import com.example.ui.theme.elegantNavBar
import com.example.ui.theme.elegantOnPrimary
import com.example.ui.theme.elegantPrimary
import com.example.ui.theme.elegantTextPrimary
import com.example.ui.theme.elegantTextSecondary

/**
 * The support chat. Logged out, it only offers the way to login; the view model (which syncs as it
 * starts) is made once the account is logged in.
 */
@Composable
fun SupportChatTab(onNavigateToLogin: () -> Unit) {
    // isLoggedIn is a shared flow on CdnsVpnManager, so logging in or out anywhere recomposes this
    // tab into the other branch.
    val isLoggedIn by CdnsVpnManager.isLoggedIn.collectAsStateWithLifecycle()
    if (!isLoggedIn) {
        Column(
            modifier = Modifier.fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("برای گفتگو با پشتیبانی وارد حساب کاربری خود شوید.", color = elegantTextSecondary, fontSize = 12.sp)
            Spacer(Modifier.height(12.dp))
            Button(onClick = onNavigateToLogin, content = ChatTabSingletons.loginButtonText)
        }
        return
    }

    // viewModel() scopes the instance to the current ViewModelStoreOwner, so recompositions and
    // configuration changes get the same instance while that owner lives.
    val viewModel: ChatViewModel = viewModel()
    val messages by viewModel.messagesState.collectAsStateWithLifecycle()
    val isSyncing by viewModel.isSyncing.collectAsStateWithLifecycle()
    val syncState by viewModel.syncState.collectAsStateWithLifecycle()
    // The draft is held with remember, not rememberSaveable, so it is lost when the tab leaves
    // composition or on a configuration change.
    var input by remember { mutableStateOf("") }
    val listState = rememberLazyListState()

    // The newest message is kept in view.
    LaunchedEffect(messages.size) {
        // The effect is keyed on size, not on the list, so a sync that replaces the messages with
        // the same count does not scroll. Index size - 1 is the last item, for example 4 for five
        // messages, and the empty check avoids scrolling to -1.
        if (messages.isNotEmpty()) listState.scrollToItem(messages.size - 1)
    }

    Column(modifier = Modifier.fillMaxSize().padding(12.dp)) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                "گفتگو با پشتیبانی",
                modifier = Modifier.weight(1f),
                color = elegantTextPrimary,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold
            )
            // The label and the disabled refresh button both follow isSyncing, so a second sync
            // cannot be started from here while one runs.
            if (isSyncing) {
                Text("در حال همگام\u200cسازی...", color = elegantTextSecondary, fontSize = 10.sp)
            }
            IconButton(onClick = { viewModel.syncMessages() }, enabled = !isSyncing, content = ChatTabSingletons.refreshIcon)
            // Clearing runs on tap with no confirmation step, and unlike refresh it is not
            // disabled while a sync runs.
            IconButton(onClick = { viewModel.clearChatHistory() }) {
                Icon(Icons.Default.Delete, contentDescription = "پاک کردن تاریخچه", tint = Color(0xFFFF6B6B))
            }
        }
        (syncState as? ApiResult.Error)?.let { error ->
            Text(error.message ?: "", color = Color(0xFFFF6B6B), fontSize = 11.sp)
        }
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            state = listState,
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // Rows are keyed by localId so they keep their identity as the list changes.
            // LazyColumn throws on a duplicate key, so localId has to be unique across the
            // messages.
            items(messages, key = { it.localId }) { message ->
                ChatBubble(message)
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = input,
                onValueChange = { input = it },
                modifier = Modifier.weight(1f),
                placeholder = ChatTabSingletons.messagePlaceholder
            )
            // The text goes to sendMessage unchanged, blank included. The field is emptied
            // straight after, without waiting for the send to finish.
            IconButton(
                onClick = {
                    viewModel.sendMessage(input)
                    input = ""
                },
                content = ChatTabSingletons.sendIcon
            )
        }
    }
}

/** The user's messages sit at the end in the primary colour; support's at the start. */
@Composable
private fun ChatBubble(message: ChatMessage) {
    // Only the exact, case-sensitive sender "user" counts as the user's. Any other value,
    // including other casings, is drawn as support.
    val fromUser = message.sender == "user"
    // CenterEnd and CenterStart follow the layout direction, so in a right-to-left layout the
    // user's bubble sits on the left.
    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = if (fromUser) Alignment.CenterEnd else Alignment.CenterStart) {
        Column(
            modifier = Modifier.widthIn(max = 280.dp)
                .background(if (fromUser) elegantPrimary else elegantNavBar, RoundedCornerShape(12.dp))
                .padding(horizontal = 12.dp, vertical = 8.dp)
        ) {
            // The user's bubble puts onPrimary text on the primary background, and support's puts
            // the normal text colour on the nav-bar surface.
            Text(message.message, color = if (fromUser) elegantOnPrimary else elegantTextPrimary, fontSize = 12.5.sp)
            // A message kept offline waits for the next sync.
            if (!message.isSynced) {
                // The hint reuses the bubble's text colour at 70% alpha, so it keeps the same
                // contrast pairing on either background.
                Text("در انتظار ارسال", color = (if (fromUser) elegantOnPrimary else elegantTextSecondary).copy(alpha = 0.7f), fontSize = 9.sp)
            }
        }
    }
}
