/*
 * Button text for starting or resuming one-by-one dialing.
 */
package com.jallato.mobile.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun RowScope.ButtonStartContinueDial() {
  Text("开始 / 继续逐个拨号")
}
