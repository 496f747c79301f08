package com.example.presentation.chat

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// PLACEHOLDER (issue 7): stands until that issue lands.
@Composable
fun SupportChatTab(onNavigateToLogin: () -> Unit) {
    Text("SupportChatTab")
}
