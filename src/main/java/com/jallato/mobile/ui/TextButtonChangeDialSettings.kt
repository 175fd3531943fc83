/*
 * Text label for a text button about changing dial settings.
 */
package com.jallato.mobile.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun RowScope.TextButtonChangeDialSettings() {
  Text("修改拨号设置")
}
