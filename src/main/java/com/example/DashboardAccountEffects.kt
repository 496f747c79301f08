package com.example

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.di.DependenciesProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * While the account is logged in, the dashboard refreshes the profile and then, silently, the
 * account's connections; a logout cancels both. One after the other, so a refused session is met
 * by the profile first and logs out with its message. The collectors toast, so they run on the main
 * thread.
 */
@Composable
fun DashboardAccountEffects() {
    val context = LocalContext.current
    val loggedIn by CdnsVpnManager.isLoggedIn.collectAsStateWithLifecycle()
    LaunchedEffect(loggedIn) {
        if (loggedIn) {
            launch(Dispatchers.Main) {
                DependenciesProvider.getProfileUseCase().collect(ProfileResultCollector(context))
                DependenciesProvider.getMyConnectionsUseCase().collect(MyConnectionsResultCollector(false, context))
            }
        }
    }
}
