package com.example

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.di.DependenciesProvider
import kotlinx.coroutines.launch

/**
 * While the account is logged in, the dashboard refreshes the profile and, silently, the account's
 * connections; a 401 from either logs out as the collectors do.
 */
@Composable
fun DashboardAccountEffects() {
    val context = LocalContext.current
    val loggedIn by CdnsVpnManager.isLoggedIn.collectAsStateWithLifecycle()
    LaunchedEffect(loggedIn) {
        if (loggedIn) {
            launch { DependenciesProvider.getProfileUseCase().collect(ProfileResultCollector(context)) }
            launch { DependenciesProvider.getMyConnectionsUseCase().collect(MyConnectionsResultCollector(false, context)) }
        }
    }
}
