/*
 * Verifies the one-time code sent to mobile. The code, the countdown, the resend flag, the busy
 * flag, the error and the verified flag all live in OtpVerificationViewModel. On first composition
 * for a number, the screen hands that number to the view model and asks for RECEIVE_SMS if it is
 * not granted. The field, the verify button and the resend button call into the view model. The
 * screen leaves only when isVerified turns true, through a single effect.
 */
package com.example.presentation.otp

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.MainActivitySingletons
import com.example.ui.theme.elegantOnPrimary
import com.example.ui.theme.elegantPrimary
import com.example.ui.theme.elegantTextPrimary
import com.example.ui.theme.elegantTextSecondary

@Composable
fun OtpVerificationScreen(mobile: String, onVerified: () -> Unit) {
    val viewModel: OtpVerificationViewModel = viewModel()
    val otp by viewModel.otp.collectAsStateWithLifecycle()
    val timerSeconds by viewModel.timerSeconds.collectAsStateWithLifecycle()
    val canResend by viewModel.canResend.collectAsStateWithLifecycle()
    val isLoading by viewModel.isLoading.collectAsStateWithLifecycle()
    val errorMessage by viewModel.errorMessage.collectAsStateWithLifecycle()
    val isVerified by viewModel.isVerified.collectAsStateWithLifecycle()

    val context = LocalContext.current
    // The fallback SMS receiver needs RECEIVE_SMS; the answer changes nothing here.
    val smsPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}

    // The effect is keyed on mobile, so it runs once per number and again only if the screen is
    // given a different one, not on every recomposition.
    LaunchedEffect(mobile) {
        // The cached number lets a code read from an SMS verify by itself.
        viewModel.initMobileNumber(mobile)
        // The request is skipped when the permission is already granted, so no dialog appears in
        // that case.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED) {
            smsPermissionLauncher.launch(Manifest.permission.RECEIVE_SMS)
        }
    }
    // Both the button and the SMS auto-verify end in isVerified, so navigation happens once, here.
    LaunchedEffect(isVerified) {
        // The effect first runs with false, which does nothing, and runs again only when the flag
        // changes.
        if (isVerified) onVerified()
    }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(text = "تایید شماره موبایل", color = elegantTextPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Spacer(modifier = Modifier.height(6.dp))
        // The number is shown exactly as it was passed in, with no formatting.
        Text(
            text = "کد تایید به شماره $mobile پیامک شد.",
            color = elegantTextSecondary,
            fontSize = 12.sp,
            textAlign = TextAlign.Center
        )
        Spacer(modifier = Modifier.height(24.dp))
        // NumberPassword asks the keyboard for a digit pad. With no visual transformation set, the
        // typed code stays visible.
        OutlinedTextField(
            value = otp,
            onValueChange = viewModel::updateOtp,
            modifier = Modifier.fillMaxWidth(),
            enabled = !isLoading,
            label = MainActivitySingletons.otpCodeLabel,
            placeholder = MainActivitySingletons.otpCodePlaceholder,
            isError = errorMessage != null,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            singleLine = true
        )
        errorMessage?.let {
            Spacer(modifier = Modifier.height(8.dp))
            Text(text = it, modifier = Modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
        }
        Spacer(modifier = Modifier.height(20.dp))
        // The success callback is left empty, because reaching the next screen depends on
        // isVerified alone.
        Button(
            onClick = { viewModel.verifyOtp(mobile) {} },
            modifier = Modifier.fillMaxWidth().height(50.dp),
            enabled = !isLoading,
            colors = ButtonDefaults.buttonColors(
                containerColor = elegantPrimary,
                contentColor = elegantOnPrimary,
                disabledContainerColor = elegantPrimary.copy(alpha = 0.5f),
                disabledContentColor = elegantOnPrimary
            )
        ) {
            if (isLoading) {
                CircularProgressIndicator(modifier = Modifier.size(22.dp), color = elegantOnPrimary, strokeWidth = 2.dp)
            } else {
                Text(text = "تایید و ورود", fontSize = 14.sp, fontWeight = FontWeight.Bold)
            }
        }
        Spacer(modifier = Modifier.height(12.dp))
        // The countdown runs as mm:ss until resend unlocks.
        if (!canResend) {
            // For example, timerSeconds 75 gives 75 / 60 = 1 and 75 % 60 = 15, shown as 01:15. At
            // 6000 seconds or more the minutes grow past two digits.
            Text(
                text = "ارسال مجدد کد تا %02d:%02d".format(timerSeconds / 60, timerSeconds % 60),
                color = elegantTextSecondary,
                fontSize = 12.sp
            )
        }
        // The button is enabled only when resend is allowed and no request is running. The label
        // colour follows canResend alone, so during loading it stays primary even though the
        // button is disabled.
        TextButton(onClick = { viewModel.resendOtp(mobile) }, enabled = canResend && !isLoading) {
            Text(
                text = "ارسال مجدد کد",
                color = if (canResend) elegantPrimary else elegantTextSecondary.copy(alpha = 0.5f),
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}
