package com.example

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// PLACEHOLDER (issue 7): stands until that issue lands.
@Composable
fun V2rayTab() {
    Text("V2rayTab")
}
