/*
 * Click handler for one contact that passes its phone number, normalized by CustomerBatch, to the
 * dial callback.
 */
package com.jallato.mobile.ui

import com.jallato.mobile.cloud.OutboundContact
import com.jallato.mobile.data.CustomerBatch

internal class DialContactAction(
    private val dial: (String) -> Unit,
    private val row: OutboundContact,
) : () -> Unit {
    override fun invoke() {
        dial(CustomerBatch.normalize(row.phone))
    }
}
