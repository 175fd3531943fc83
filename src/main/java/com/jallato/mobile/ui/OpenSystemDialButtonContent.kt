/*
 * Lays out an open-system-dialer button label: an 18 dp call icon, an 8 dp gap, then the text,
 * side by side in the caller's Row.
 */
package com.jallato.mobile.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Call
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
private fun RowScope.OpenSystemDialButtonContent() {
  // No content description, because the text already names the action.
  Icon(Icons.Rounded.Call, contentDescription = null, modifier = Modifier.size(18.dp))
  Spacer(Modifier.width(8.dp))
  Text("打开系统拨号")
}
