/*
 * Single-line, full-width text field that edits vm.poolQuery, with a keyboard that depends on the
 * pool filter mode.
 */
package com.jallato.mobile.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType

import com.jallato.mobile.AppViewModel

@Composable
internal fun LazyItemScope.PoolSearchField(vm: AppViewModel) = OutlinedTextField(
    value = vm.poolQuery,
    onValueChange = { vm.poolQuery = it.take(100) },
    modifier = Modifier.fillMaxWidth(),
    singleLine = true,
    label = { PoolQueryLabel(vm) },
    keyboardOptions = KeyboardOptions(
        keyboardType = if (vm.poolByPhone) KeyboardType.Phone else KeyboardType.Text,
    ),
)
