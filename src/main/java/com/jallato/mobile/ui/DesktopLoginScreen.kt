/*
 * Builds the sign-in screen in Compose: a title, an optional expired-session warning, buttons for
 * Microsoft login and for reloading the login, and a two-tap request to delete the account and its
 * data. Login actions go through the view model, and its cloudBusy and authChecking flags show a
 * spinner and disable the buttons. Deletion state is kept locally in remembered variables: the
 * first tap arms a confirmation, and the second calls requestAccountDeletion, whose callback posts
 * the result message and re-enables the button.
 */
package com.jallato.mobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Business
import androidx.compose.material.icons.outlined.Sync
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.jallato.mobile.AppViewModel
import com.jallato.mobile.cloud.AuthRuntime

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DesktopLoginScreen(
    vm: AppViewModel,
    notice: Boolean = false,
) {
    val authState by AuthRuntime.state.collectAsStateWithLifecycle()
    // These three remembered values survive recomposition only; they start over as empty, false
    // and false each time the screen re-enters composition.
    var accountDeletionStatus: String by remember { mutableStateOf("") }
    var accountDeletionRequesting: Boolean by remember { mutableStateOf(false) }
    var accountDeletionConfirm: Boolean by remember { mutableStateOf(false) }
    val context = LocalContext.current
    // If either view model flag is true, all three buttons are disabled and the top spinner is
    // shown.
    val busy = vm.cloudBusy || vm.authChecking
    // The theme only overrides primary with Blue, so the app bar, icon and spinners that read
    // colorScheme.primary all take that color.
    MaterialTheme(colorScheme = lightColorScheme(primary = Blue)) {
        Scaffold(
            topBar = {
                TopAppBar(
                    title = { Text("HTP3.2") },
                    colors =
                        TopAppBarDefaults.topAppBarColors(
                            containerColor = MaterialTheme.colorScheme.primary,
                            titleContentColor = Color.White,
                            actionIconContentColor = Color.White,
                        ),
                )
            },
        ) { pad ->
            Column(
                Modifier
                    .padding(pad)
                    .fillMaxSize()
                    .padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Icon(Icons.Outlined.Business, null, Modifier.size(72.dp), tint = MaterialTheme.colorScheme.primary)
            Spacer(Modifier.height(8.dp))
            Text("HTP3.2", style = MaterialTheme.typography.titleLarge)
            // notice defaults to false, so the expired-session card appears only when a caller
            // passes true.
            if (notice) {
                Card(
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.errorContainer,
                    ),
                ) {
                    Text(
                        "Sessione scaduta — accedi di nuovo con il tuo account aziendale",
                        Modifier.padding(12.dp),
                        color = MaterialTheme.colorScheme.onErrorContainer,
                    )
                }
            }
            if (busy) CircularProgressIndicator(color = MaterialTheme.colorScheme.primary)
            OutlinedButton(
                onClick = { vm.loginWithMicrosoft { ok, msg -> vm.status = msg } },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
            ) {
                Icon(Icons.Outlined.Sync, null)
                Spacer(Modifier.width(8.dp))
                Text("Accedi con Microsoft")
            }
            OutlinedButton(
                onClick = vm::restoreLogin,
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
            ) {
                Text("Ricarica login")
            }
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(top = 12.dp, bottom = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Both dividers have weight 1f, so they share the width left over by the label
                // equally and keep it centred.
                HorizontalDivider(modifier = Modifier.weight(1f))
                Text(
                    "Google Play: cancellazione accesso e dati",
                    modifier = Modifier.padding(horizontal = 12.dp),
                    style = MaterialTheme.typography.labelLarge,
                )
                HorizontalDivider(modifier = Modifier.weight(1f))
            }

            Text(
                "Se il tuo account aziendale e visibile su Google Play, puoi richiedere la cancellazione " +
                    "dell'account e dei dati associati direttamente da questa pagina.",
                modifier = Modifier.padding(horizontal = 8.dp),
                style = MaterialTheme.typography.bodyMedium,
            )
            OutlinedButton(
                onClick = {
                    // The first tap only asks for confirmation.
                    if (!accountDeletionConfirm) {
                        // Arming only swaps the label to the confirm text. The shown code has no
                        // timeout or cancel, so the next tap, whenever it comes, sends the
                        // request.
                        accountDeletionConfirm = true
                    } else {
                        // Confirmation is cleared before the request, so after it finishes the
                        // button needs two taps again.
                        accountDeletionConfirm = false
                        // While this is true, the button is disabled and shows its own spinner, so
                        // repeated taps cannot send duplicate requests.
                        accountDeletionRequesting = true
                        // The callback is the only place that clears the requesting flag; if it
                        // never runs, the button stays disabled until the screen is composed
                        // again.
                        requestAccountDeletion(context) { message ->
                            accountDeletionStatus = message
                            accountDeletionRequesting = false
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy && !accountDeletionRequesting,
            ) {
                // The small spinner sits next to the label inside the button while a deletion
                // request is pending.
                if (accountDeletionRequesting) {
                    CircularProgressIndicator(modifier = Modifier.size(16.dp))
                    Spacer(Modifier.width(8.dp))
                }
                Text(
                    if (accountDeletionConfirm) "Conferma cancellazione dell'account"
                    else "Chiedere cancellazione dell'account",
                )
            }
            // The status starts as an empty string, so this card stays hidden until the first
            // deletion result arrives. A blank message also keeps it hidden.
            if (accountDeletionStatus.isNotBlank()) {
                Card(
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.surfaceVariant,
                    ),
                ) {
                    Text(accountDeletionStatus, modifier = Modifier.padding(12.dp))
                }
            }
            // The view model's cloud message appears as plain text at the bottom whenever it is
            // not blank.
            if (vm.cloudMessage.isNotBlank()) Text(vm.cloudMessage)
        }
        }
    }
}
