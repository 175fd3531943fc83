/*
 * Shows the customer at the given index in a full-width card with the theme's surface colour. Its
 * content gets the picking flag, the selected set and the toggle and dial callbacks.
 */
package com.jallato.mobile.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.jallato.mobile.data.Customer

@Composable
private fun LazyItemScope.CustomerItem(
    items: List<Customer>,
    index: Int,
    picking: Boolean,
    selected: Set<Customer>,
    toggle: (Customer) -> Unit,
    dial: (Customer) -> Unit,
) {
    // Plain list indexing throws IndexOutOfBoundsException if index is outside items, so callers
    // must pass a valid position.
    val customer = items[index]

    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surface,
        ),
    ) {
        CustomerCardContent(picking, selected, customer, toggle, dial)
    }
}
