/*
 * Menu handler that opens one contact's detail by writing it into the shared detail state.
 */
package com.jallato.mobile.ui

import androidx.compose.runtime.MutableState

import com.jallato.mobile.cloud.OutboundContact

internal class OpenDetailFromMenuAction(
    private val row: OutboundContact,
    private val detail: MutableState<OutboundContact?>,
) : () -> Unit {
    override fun invoke() {
        detail.value = row
    }
}
