/*
 * Lays out a new-task button label: a small add icon, a gap, then the text, side by side in the
 * caller's Row.
 */
package com.jallato.mobile.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
private fun RowScope.ButtonNewTaskContent() {
  // No content description, because the text below already names the action for screen readers.
  Icon(Icons.Rounded.Add, contentDescription = null, modifier = Modifier.size(18.dp))
  Spacer(Modifier.width(4.dp))
  Text("新建任务")
}
