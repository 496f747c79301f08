package com.example.presentation.profile

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// PLACEHOLDER (issue 5): stands until that issue lands.
@Composable
fun ProfileScreen(onNavigateToConfigs: () -> Unit, onNavigateToDashboard: () -> Unit, onLogout: () -> Unit) {
    Text("ProfileScreen")
}
