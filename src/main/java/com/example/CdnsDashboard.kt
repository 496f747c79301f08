package com.example

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.presentation.chat.SupportChatTab
import com.example.ui.theme.elegantBg
import com.example.ui.theme.elegantNavBar
import com.example.ui.theme.elegantPrimary
import com.example.ui.theme.elegantTextPrimary

/** Icon and label of each bottom tab, in the order of the tabs. */
private val dashboardTabs = listOf(
    MainActivitySingletons.homeTabIcon to MainActivitySingletons.homeTabLabel,
    MainActivitySingletons.serversTabIcon to MainActivitySingletons.serversTabLabel,
    MainActivitySingletons.v2rayTabIcon to MainActivitySingletons.v2rayTabLabel,
    MainActivitySingletons.supportTabIcon to MainActivitySingletons.supportTabLabel,
    MainActivitySingletons.reportTabIcon to MainActivitySingletons.reportTabLabel
)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CdnsDashboard(onNavigateToProfile: () -> Unit, onNavigateToLogin: () -> Unit) {
    DashboardAccountEffects()
    val isLoggedIn by CdnsVpnManager.isLoggedIn.collectAsStateWithLifecycle()
    val isDarkTheme by CdnsVpnManager.isDarkTheme.collectAsStateWithLifecycle()
    var selectedTab by rememberSaveable { mutableIntStateOf(0) }

    Scaffold(
        containerColor = elegantBg,
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.app_name), color = elegantTextPrimary, fontWeight = FontWeight.Bold) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = elegantBg),
                actions = {
                    Switch(checked = isDarkTheme, onCheckedChange = { CdnsVpnManager.setDarkTheme(it) })
                    // Logged in, the action opens the profile; logged out, it goes to login.
                    IconButton(onClick = if (isLoggedIn) onNavigateToProfile else onNavigateToLogin) {
                        Icon(
                            if (isLoggedIn) Icons.Default.AccountCircle else Icons.Default.Person,
                            contentDescription = if (isLoggedIn) "پروفایل" else "ورود",
                            tint = elegantPrimary
                        )
                    }
                }
            )
        },
        bottomBar = {
            NavigationBar(containerColor = elegantNavBar) {
                dashboardTabs.forEachIndexed { index, (icon, label) ->
                    NavigationBarItem(
                        selected = selectedTab == index,
                        onClick = { selectedTab = index },
                        icon = icon,
                        label = label
                    )
                }
            }
        }
    ) { padding ->
        Box(modifier = Modifier.fillMaxSize().padding(padding)) {
            when (selectedTab) {
                0 -> HomeTab()
                1 -> ServersTab()
                2 -> V2rayTab()
                3 -> SupportChatTab(onNavigateToLogin)
                else -> ReportTab()
            }
        }
    }
}
