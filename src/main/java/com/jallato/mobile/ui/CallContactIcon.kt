/*
 * Draws a rounded call icon for one contact as a composable function object, with an accessibility
 * description built from the contact's name.
 */
package com.jallato.mobile.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Call
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import com.jallato.mobile.cloud.OutboundContact

internal class CallContactIcon(
    private val row: OutboundContact,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The description is a fixed label followed by row.name, so a blank name leaves only the
        // label.
        Icon(
            imageVector = Icons.Rounded.Call,
            contentDescription = "拨打 ${row.name}",
        )
    }
}
