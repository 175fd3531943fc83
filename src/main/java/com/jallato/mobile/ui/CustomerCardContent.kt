package com.jallato.mobile.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Call
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.jallato.mobile.data.Customer

/** While picking, a checkbox toggles the customer; the call button hands it to dial. */
@Composable
internal fun CustomerCardContent(
    picking: Boolean,
    selected: Set<Customer>,
    customer: Customer,
    toggle: (Customer) -> Unit,
    dial: (Customer) -> Unit,
) {
    Row(Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
        if (picking) Checkbox(customer in selected, { toggle(customer) })
        Column(Modifier.weight(1f)) {
            Text(customer.name.ifBlank { customer.phone })
            Text(customer.phone, color = Muted)
        }
        IconButton(onClick = { dial(customer) }) { Icon(Icons.Rounded.Call, contentDescription = "拨打", tint = Blue) }
    }
}
