/*
 * Renders a cloud login form whose username and remember-account flag are read and written
 * straight on the AppViewModel, while the password, agreement checkbox and agreement-view flag
 * live in state owned by the caller. While busy is true, a progress bar shows and the text fields,
 * checkboxes and the login, restore and cancel buttons are disabled. Pressing login hands the
 * trimmed username and the password to vm.loginCloud, then clears the local password.
 */
package com.jallato.mobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jallato.mobile.AppViewModel
import com.jallato.mobile.cloud.AuthStatus

@Composable
private fun DesktopLoginScreenContent(
    vm: AppViewModel,
    busy: Boolean,
    allowCancel: Boolean,
    password: MutableState<String>,
    agreed: MutableState<Boolean>,
    agreement: MutableState<Boolean>,
    auth: State<AuthStatus>,
) {
    Column(modifier = Modifier.padding(22.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        OutlinedTextField(vm.loginUsername, { vm.loginUsername = it }, label = { Text("用户名/学号") }, singleLine = true, enabled = !busy, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(password.value, { password.value = it }, label = { Text("密码") }, singleLine = true, enabled = !busy, visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password), modifier = Modifier.fillMaxWidth())
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(vm.rememberAccount, { vm.rememberAccount = it }, enabled = !busy)
            Text("记住账号（不保存密码）", fontSize = 13.sp)
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(agreed.value, { agreed.value = it }, enabled = !busy)
            Text("我已阅读并同意", fontSize = 12.sp)
            // Unlike the other controls, this link stays clickable while busy; this code only ever
            // sets agreement to true and never resets it.
            TextButton(onClick = { agreement.value = true }) { Text("《用户服务协议》") }
        }
        if (busy) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        if (vm.authChecking) Text("正在验证登录状态…", fontSize = 12.sp)
        // Falls back to the auth status reason when there is no cloud error
        val err = vm.cloudError.ifBlank { auth.value.reason }
        if (err.isNotBlank()) Text(err, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
        // Login needs all of: not busy, the agreement box checked, and a username and password
        // that are not blank, so a whitespace-only username keeps the button disabled.
        Button(onClick = {
            vm.loginCloud(vm.loginUsername.trim(), password.value)
            password.value = ""
        }, enabled = !busy && agreed.value && vm.loginUsername.isNotBlank() && password.value.isNotBlank(), modifier = Modifier.fillMaxWidth()) { Text("登录") }
        // Shown only when a saved session exists but the user is not yet authenticated; it retries
        // through vm.checkAuth instead of asking for the password again.
        if (vm.hasSavedSession && !vm.authenticated) {
            TextButton(onClick = vm::checkAuth, modifier = Modifier.fillMaxWidth(), enabled = !busy) { Text("恢复上次登录") }
        }
        // Cancel only sets showCloudLogin to false, and it appears only when the caller passes
        // allowCancel.
        if (allowCancel) TextButton(onClick = { vm.showCloudLogin = false }, modifier = Modifier.fillMaxWidth(), enabled = !busy) { Text("取消") }
    }
}
