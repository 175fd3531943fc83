/*
 * Text label, "answer", for a text button.
 */
package com.jallato.mobile.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun RowScope.TextButtonAnswer() {
  Text("接听")
}
