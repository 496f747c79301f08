package com.example

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// PLACEHOLDER (issue 6): stands until that issue lands.
@Composable
fun CdnsDashboard(onNavigateToProfile: () -> Unit, onNavigateToLogin: () -> Unit) {
    Text("CdnsDashboard")
}
