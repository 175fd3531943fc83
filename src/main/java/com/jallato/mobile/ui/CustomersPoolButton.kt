/*
 * Renders a full-width button inside a lazy list item whose click and content both come from the
 * same view model.
 */
package com.jallato.mobile.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.jallato.mobile.AppViewModel

/**
 * 客户池底部按钮。
 *
 * 仅当已选联系人非空、未在处理中且没有错误信息时可点击。
 */
internal class CustomersPoolButton(
    private val vm: AppViewModel,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(
        itemScope: LazyItemScope,
    ) {
        // Read again on each recomposition, so changes to pool state update the button; a
        // poolError of only spaces counts as blank and does not disable it.
        val enabled =
            vm.poolSelected.isNotEmpty() &&
                !vm.poolBusy &&
                vm.poolError.isBlank()
        // Click handler and content are new objects built on every composition.
        Button(
            onClick = CustomersPoolAction(vm),
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled,
            content = CustomersPoolContent(vm),
        )
    }
}
