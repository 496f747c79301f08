/*
 * Shows the app name and a tagline for 1.5 seconds. It then sends the user to the dashboard or to
 * the login screen, depending on authRepository.isUserLoggedIn.
 */
package com.example.presentation.splash

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.R
import com.example.di.DependenciesProvider
import com.example.ui.theme.elegantPrimary
import com.example.ui.theme.elegantTextSecondary
import kotlinx.coroutines.delay

@Composable
fun SplashScreen(onNavigateToLogin: () -> Unit, onNavigateToDashboard: () -> Unit) {
    // The name stays up a moment, then the stored token decides the first real screen.
    LaunchedEffect(Unit) {
        // The effect is keyed on Unit, so the 1500 ms wait and the check run once per entry into
        // composition. Leaving earlier cancels the coroutine, and then no navigation fires.
        delay(1500)
        // Login status is read once, after the delay, and later changes do not move the user from
        // here.
        if (DependenciesProvider.authRepository.isUserLoggedIn()) {
            onNavigateToDashboard()
        } else {
            onNavigateToLogin()
        }
    }

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = stringResource(R.string.app_name),
            color = elegantPrimary,
            fontSize = 42.sp,
            fontWeight = FontWeight.Bold
        )
        Spacer(modifier = Modifier.height(8.dp))
        Text(text = "دی‌ان‌اس و اتصال امن", color = elegantTextSecondary, fontSize = 13.sp)
    }
}
