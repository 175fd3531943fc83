package com.jallato.mobile

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.jallato.mobile.cloud.AuthRuntime
import com.jallato.mobile.device.DeviceRuntime
import com.jallato.mobile.ui.CustomersPoolScreen
import com.jallato.mobile.ui.DesktopLoginScreen
import com.jallato.mobile.update.UpdateScreen
import com.jallato.mobile.update.UpdateViewModel

/** The launcher: the sign-in screen until the user is signed in, then the customer pool, which opens the update screen. */
class MainActivity : ComponentActivity() {
    private val vm: AppViewModel by viewModels()
    private val updates: UpdateViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            val auth by AuthRuntime.state.collectAsStateWithLifecycle()
            var updating by remember { mutableStateOf(false) }
            if (!vm.authenticated) {
                DesktopLoginScreen(vm, notice = auth.expired)
            } else if (!updating) {
                Column {
                    Button(onClick = { updating = true }) { Text("检查更新") }
                    CustomersPoolScreen(vm, dial = { startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$it"))) })
                }
            } else {
                val device by DeviceRuntime.state.collectAsStateWithLifecycle()
                LaunchedEffect(Unit) { updates.check() }
                // A call in progress keeps the installer and the flasher away.
                UpdateScreen(updates, device, idle = !device.callActive && !device.dialPending, back = { updating = false })
            }
        }
    }
}
