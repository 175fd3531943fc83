/*
 * List item giving PageTitle the settings heading and its agents, scripts and call-parameters
 * subtitle.
 */
package com.jallato.mobile.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
private fun LazyItemScope.SettingsPageTitleItem() {
  PageTitle("设置", "智能体、话术与通话参数")
}
