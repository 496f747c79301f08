package com.example

import androidx.compose.runtime.Composable

// PLACEHOLDER (issue 7): what the dashboard starts for a logged-in account (profile, connections).
@Composable
fun DashboardAccountEffects() {
}
