package com.example.presentation.configs

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// PLACEHOLDER (issue 5): stands until that issue lands.
@Composable
fun ConfigsScreen(onBack: () -> Unit) {
    Text("ConfigsScreen")
}
