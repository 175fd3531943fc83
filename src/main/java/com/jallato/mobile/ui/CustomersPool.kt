package com.jallato.mobile.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.jallato.mobile.AppViewModel
import com.jallato.mobile.cloud.OutboundContact

internal fun contactDisplayName(c: OutboundContact): String = c.name.ifBlank { c.phone }

/** The phone line, and a WhatsApp line that is empty when the contact has none. */
internal fun contactPhoneDetailLines(vm: AppViewModel, c: OutboundContact): Pair<String, String> =
    "电话 ${c.phone}" to if (c.whatsapp.isBlank()) "" else "WhatsApp ${c.whatsapp}"

internal fun contactOrigin(c: OutboundContact): String = if (c.origin.isBlank()) "" else "来源 ${c.origin}"

@Composable
internal fun AllPoolsLabel() = Text("按名称")

@Composable
internal fun PhonePoolsLabel() = Text("按手机号")

@Composable
internal fun SearchButtonLabel() = Text("搜索")

@Composable
internal fun PoolQueryLabel(vm: AppViewModel) = Text(if (vm.poolByPhone) "手机号" else "客户名称")

/** The pool button's click: claims the selected contacts. */
internal class CustomersPoolAction(
    private val vm: AppViewModel,
) : () -> Unit {
    override fun invoke() {
        vm.claimPool()
    }
}

internal fun CustomersPoolContent(vm: AppViewModel): @Composable RowScope.() -> Unit = {
    Text("领取所选客户（${vm.poolSelected.size}）")
}
