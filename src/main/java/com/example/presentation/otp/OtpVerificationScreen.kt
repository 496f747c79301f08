package com.example.presentation.otp

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// PLACEHOLDER (issue 5): stands until that issue lands.
@Composable
fun OtpVerificationScreen(mobile: String, onVerified: () -> Unit) {
    Text("OtpVerificationScreen")
}
