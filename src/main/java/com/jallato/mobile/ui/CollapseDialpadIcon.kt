/*
 * Shows a dialpad icon in the Muted tint, which screen readers announce as collapsing the dialpad.
 */
package com.jallato.mobile.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Dialpad
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
private fun CollapseDialpadIcon() {
  Icon(Icons.Rounded.Dialpad, contentDescription = "收起拨号盘", tint = Muted)
}
