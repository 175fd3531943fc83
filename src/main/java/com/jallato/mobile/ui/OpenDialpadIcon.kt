/*
 * Shows a dialpad icon at 29 dp, larger than the 18 dp icons in the button labels, which screen
 * readers announce as opening the dialpad.
 */
package com.jallato.mobile.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Dialpad
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
private fun OpenDialpadIcon() {
  Icon(Icons.Rounded.Dialpad, contentDescription = "打开拨号盘", modifier = Modifier.size(29.dp))
}
