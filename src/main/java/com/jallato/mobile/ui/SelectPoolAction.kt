/*
 * Checkbox handler that hands one contact to vm.selectPool.
 */
package com.jallato.mobile.ui

import com.jallato.mobile.AppViewModel
import com.jallato.mobile.cloud.OutboundContact

internal class SelectPoolAction(
    private val vm: AppViewModel,
    private val row: OutboundContact,
) : (Boolean) -> Unit {
    /**
     * The new checked value is not passed on, so vm.selectPool receives only the contact.
     */
    override fun invoke(checked: Boolean) {
        vm.selectPool(row)
    }
}
