/*
 * Text label for an outlined button about the system Bluetooth settings.
 */
package com.jallato.mobile.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun RowScope.OutlinedButtonSystemBluetoothSettings() {
  Text("系统蓝牙设置")
}
