package com.jallato.mobile

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.jallato.mobile.cloud.AuthRuntime
import com.jallato.mobile.ui.DesktopLoginScreen

/** The launcher: the sign-in screen until the user is signed in. */
class MainActivity : ComponentActivity() {
    private val vm: AppViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            val auth by AuthRuntime.state.collectAsStateWithLifecycle()
            if (!vm.authenticated) DesktopLoginScreen(vm, notice = auth.expired)
        }
    }
}
