package com.example.presentation.login

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// PLACEHOLDER (issue 5): stands until that issue lands.
@Composable
fun LoginScreen(onNavigateToOtp: (String) -> Unit) {
    Text("LoginScreen")
}
