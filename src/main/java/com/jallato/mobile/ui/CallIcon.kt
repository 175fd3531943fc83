/*
 * Shows a call icon tinted Blue, which screen readers announce as "call".
 */
package com.jallato.mobile.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Call
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
private fun CallIcon() {
  Icon(Icons.Rounded.Call, contentDescription = "拨打", tint = Blue)
}
