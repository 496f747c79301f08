/*
 * Shows the account screen. A card's content follows ProfileViewModel's ApiResult state: a
 * spinner, the mobile number, or an error with a retry button. Below the card are buttons to the
 * config list, back to the dashboard, and to log out. The first two call the caller's callbacks
 * directly. Logout goes through viewModel.logout, which is handed onLogout.
 */
package com.example.presentation.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.MainActivitySingletons
import com.example.core.ApiResult
import com.example.ui.theme.elegantBorder
import com.example.ui.theme.elegantNavBar
import com.example.ui.theme.elegantOnPrimary
import com.example.ui.theme.elegantPrimary
import com.example.ui.theme.elegantTextPrimary
import com.example.ui.theme.elegantTextSecondary

@Composable
fun ProfileScreen(onNavigateToConfigs: () -> Unit, onNavigateToDashboard: () -> Unit, onLogout: () -> Unit) {
    val viewModel: ProfileViewModel = viewModel()
    // The profile state is collected only while the lifecycle is started, like the other screens'
    // states.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(text = "حساب کاربری", color = elegantTextPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Spacer(modifier = Modifier.height(20.dp))
        Column(
            modifier = Modifier.fillMaxWidth()
                .background(elegantNavBar, RoundedCornerShape(14.dp))
                .border(1.dp, elegantBorder.copy(alpha = 0.3f), RoundedCornerShape(14.dp))
                .padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            when (val state = uiState) {
                is ApiResult.Loading -> CircularProgressIndicator(color = elegantPrimary)
                is ApiResult.Success -> {
                    Text(text = "شماره موبایل", color = elegantTextSecondary, fontSize = 12.sp)
                    Spacer(modifier = Modifier.height(4.dp))
                    // The mobile number is shown as stored, with no formatting.
                    Text(text = state.data.mobile, color = elegantTextPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                }
                is ApiResult.Error -> {
                    Text(
                        text = state.message ?: "دریافت مشخصات کاربری ناموفق بود.",
                        color = MaterialTheme.colorScheme.error,
                        fontSize = 12.sp
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    // Retry calls loadProfile again on the same view model.
                    OutlinedButton(onClick = { viewModel.loadProfile() }) {
                        Text(text = "تلاش مجدد", color = elegantPrimary, fontSize = 12.sp)
                    }
                }
            }
        }
        Spacer(modifier = Modifier.height(20.dp))
        // The configs button stays available in every state, including while the profile is
        // loading or has failed.
        Button(
            onClick = onNavigateToConfigs,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = elegantPrimary, contentColor = elegantOnPrimary)
        ) {
            Text(text = "کانفیگ‌های من", fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(modifier = Modifier.height(8.dp))
        OutlinedButton(onClick = onNavigateToDashboard, modifier = Modifier.fillMaxWidth()) {
            Text(text = "بازگشت به داشبورد", color = elegantPrimary, fontSize = 13.sp)
        }
        // The logout button's content comes from MainActivitySingletons, and only its container
        // colour is set here.
        Spacer(modifier = Modifier.height(8.dp))
        // The label is white, so the button keeps a fixed red in both themes.
        Button(
            onClick = { viewModel.logout(onLogout) },
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFD32F2F)),
            content = MainActivitySingletons.logoutButtonContent
        )
    }
}
