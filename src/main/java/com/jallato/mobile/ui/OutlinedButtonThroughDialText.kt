/*
 * Text label for an outlined button offering to dial through the service named in the string.
 */
package com.jallato.mobile.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun RowScope.OutlinedButtonThroughDialText() {
  Text("通过 外呼宝 拨号")
}
