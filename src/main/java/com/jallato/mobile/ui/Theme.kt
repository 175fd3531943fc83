package com.jallato.mobile.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal val Blue = Color(0xFF246BFD)

internal val Muted = Color(0xFF7B8BA4)

// The dark ink of icons on tonal buttons.
internal val Ink = Color(0xFF172C4B)

/** A page's title with a muted subtitle below it. */
@Composable
internal fun PageTitle(title: String, subtitle: String) {
    Column {
        Text(title, style = MaterialTheme.typography.headlineSmall)
        Text(subtitle, style = MaterialTheme.typography.bodySmall, color = Muted)
    }
}
