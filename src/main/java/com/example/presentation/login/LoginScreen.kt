/*
 * Lets the user enter a mobile number and ask for a one-time code. The number, the busy flag and
 * the error text are all held in LoginViewModel. The field writes back through updateMobile and
 * the button calls requestOtp, so the screen only draws the three states. When requestOtp calls
 * its success callback, the screen reads the current number from the view model and hands it to
 * onNavigateToOtp.
 */
package com.example.presentation.login

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.MainActivitySingletons
import com.example.R
import com.example.ui.theme.elegantOnPrimary
import com.example.ui.theme.elegantPrimary
import com.example.ui.theme.elegantTextPrimary
import com.example.ui.theme.elegantTextSecondary

@Composable
fun LoginScreen(onNavigateToOtp: (String) -> Unit) {
    val viewModel: LoginViewModel = viewModel()
    // The number lives in the view model, so the typed text survives configuration changes, unlike
    // a value held with remember.
    val mobile by viewModel.mobile.collectAsStateWithLifecycle()
    val isLoading by viewModel.isLoading.collectAsStateWithLifecycle()
    val errorMessage by viewModel.errorMessage.collectAsStateWithLifecycle()

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The app name comes from resources, so it follows the string resource rather than being
        // fixed here.
        Text(text = stringResource(R.string.app_name), color = elegantPrimary, fontSize = 34.sp, fontWeight = FontWeight.Bold)
        Spacer(modifier = Modifier.height(12.dp))
        Text(text = "ورود به حساب کاربری", color = elegantTextPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Spacer(modifier = Modifier.height(6.dp))
        Text(
            text = "شماره موبایل خود را وارد کنید تا کد تایید برایتان پیامک شود.",
            color = elegantTextSecondary,
            fontSize = 12.sp,
            textAlign = TextAlign.Center
        )
        Spacer(modifier = Modifier.height(24.dp))
        // The field is disabled while loading, so the number cannot change between the request and
        // the navigation that reads it back.
        OutlinedTextField(
            value = mobile,
            onValueChange = viewModel::updateMobile,
            modifier = Modifier.fillMaxWidth(),
            enabled = !isLoading,
            label = MainActivitySingletons.mobileNumberLabel,
            placeholder = MainActivitySingletons.mobileNumberPlaceholder,
            isError = errorMessage != null,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
            singleLine = true
        )
        // Shows the first broken rule, or the server's message after a failed request.
        errorMessage?.let {
            Spacer(modifier = Modifier.height(8.dp))
            Text(text = it, modifier = Modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
        }
        Spacer(modifier = Modifier.height(20.dp))
        // The callback reads viewModel.mobile.value when it runs, not a value captured at
        // composition, so the OTP screen receives the number as it stands when the request
        // succeeds.
        Button(
            onClick = { viewModel.requestOtp { onNavigateToOtp(viewModel.mobile.value) } },
            modifier = Modifier.fillMaxWidth().height(50.dp),
            enabled = !isLoading,
            colors = ButtonDefaults.buttonColors(
                containerColor = elegantPrimary,
                contentColor = elegantOnPrimary,
                disabledContainerColor = elegantPrimary.copy(alpha = 0.5f),
                disabledContentColor = elegantOnPrimary
            )
        ) {
            // While loading, the spinner replaces the label inside the disabled button. The
            // disabled colours keep a half-alpha primary background with full onPrimary content,
            // so the spinner stays visible.
            if (isLoading) {
                CircularProgressIndicator(modifier = Modifier.size(22.dp), color = elegantOnPrimary, strokeWidth = 2.dp)
            } else {
                Text(text = "دریافت کد تایید", fontSize = 14.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}
