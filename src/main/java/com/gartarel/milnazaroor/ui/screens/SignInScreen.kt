/*
 * Phone sign-in in two stages keyed on isOtpRequested. Before a code is requested, only the phone
 * field and Send code show; after it, the code field, Verify and the resend area show. The same
 * requestOtp serves both the first send and the resend. Every check, such as a valid phone number
 * or a six-character code, happens in the view model, whose messages reach the error banner.
 */
package com.gartarel.milnazaroor.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.gartarel.milnazaroor.theme.MzColors

/**
 * Phone number and "Send code"; once a code was requested, the code, "Verify" and the resend
 * countdown, which becomes a "Resend code" button when it ends.
 */
@Composable
fun SignInScreen(viewModel: MainViewModel) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Milnazaroor", style = MaterialTheme.typography.titleLarge, color = MzColors.Primary)
        Text("Sign in with your phone number", color = MzColors.TextSecondary)
        FormField("Phone number", viewModel.phoneNumber, { viewModel.phoneNumber = it }, KeyboardType.Phone)
        if (!viewModel.isOtpRequested) {
            Button(onClick = viewModel::requestOtp, enabled = !viewModel.isLoading, modifier = Modifier.fillMaxWidth()) {
                Text("Send code")
            }
        } else {
            // NumberPassword gives a digit keyboard and masks the entered code.
            FormField("6-digit code", viewModel.otpCode, { viewModel.otpCode = it }, KeyboardType.NumberPassword)
            Button(onClick = viewModel::verifyOtp, enabled = !viewModel.isLoading, modifier = Modifier.fillMaxWidth()) {
                Text("Verify")
            }
            // While the countdown runs, only its seconds are shown (the tests see it start at 60);
            // the resend button appears when it ends.
            if (viewModel.isOtpCountdownActive) {
                Text("Resend code in ${viewModel.otpCountdownSeconds}s", color = MzColors.TextMuted)
            } else {
                OutlinedButton(onClick = viewModel::requestOtp, enabled = !viewModel.isLoading) {
                    Text("Resend code")
                }
            }
        }
    }
}

/** A full-width outlined text field with its label, as the sign-in and onboarding forms use it. */
@Composable
internal fun FormField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    keyboardType: KeyboardType = KeyboardType.Text,
    singleLine: Boolean = true,
) {
    // keyboardOptions sets only the keyboard type, which suggests input but does not restrict
    // characters; singleLine is false only for the onboarding bio.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = singleLine,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        modifier = Modifier.fillMaxWidth(),
    )
}
