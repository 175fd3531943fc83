package com.jallato.mobile

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.jallato.mobile.cloud.AuthRuntime
import com.jallato.mobile.device.DeviceRuntime
import com.jallato.mobile.ui.DesktopLoginScreen
import com.jallato.mobile.update.UpdateScreen
import com.jallato.mobile.update.UpdateViewModel

/** The launcher: the sign-in screen until the user is signed in, then the update screen. */
class MainActivity : ComponentActivity() {
    private val vm: AppViewModel by viewModels()
    private val updates: UpdateViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            val auth by AuthRuntime.state.collectAsStateWithLifecycle()
            if (!vm.authenticated) {
                DesktopLoginScreen(vm, notice = auth.expired)
            } else {
                val device by DeviceRuntime.state.collectAsStateWithLifecycle()
                LaunchedEffect(Unit) { updates.check() }
                // A call in progress keeps the installer and the flasher away.
                UpdateScreen(updates, device, idle = !device.callActive && !device.dialPending, back = ::finish)
            }
        }
    }
}
