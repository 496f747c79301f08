package com.example.presentation.splash

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// PLACEHOLDER (issue 5): stands until that issue lands.
@Composable
fun SplashScreen(onNavigateToLogin: () -> Unit, onNavigateToDashboard: () -> Unit) {
    Text("SplashScreen")
}
