/*
 * Shows a row of two filter chips that switch vm.poolByPhone between false and true, with a search
 * button pushed to the far end. The button calls vm.searchPool.
 */
package com.jallato.mobile.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.jallato.mobile.AppViewModel

@Composable
internal fun LazyItemScope.PoolFilterRow(vm: AppViewModel) = Row(verticalAlignment = Alignment.CenterVertically) {
    // Selected when poolByPhone is false, while the other chip is selected when it is true, so
    // exactly one chip shows as selected.
    FilterChip(
        selected = !vm.poolByPhone,
        onClick = { vm.poolByPhone = false },
        label = { AllPoolsLabel() },
    )
    Spacer(Modifier.width(8.dp))
    FilterChip(
        selected = vm.poolByPhone,
        onClick = { vm.poolByPhone = true },
        label = { PhonePoolsLabel() },
    )
    // The weighted spacer takes the leftover width, which pushes the button to the row's end.
    Spacer(Modifier.weight(1f))
    // The button is disabled while vm.poolBusy is true, so searchPool cannot be started from here
    // until poolBusy becomes false.
    Button(onClick = vm::searchPool, enabled = !vm.poolBusy) { SearchButtonLabel() }
}
