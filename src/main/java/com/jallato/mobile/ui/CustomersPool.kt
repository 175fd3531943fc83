package com.jallato.mobile.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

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

/** The customer pool: its search, one row per contact, the claim button and the detail of a tapped row. */
@Composable
internal fun CustomersPoolScreen(vm: AppViewModel, dial: (String) -> Unit) {
    val detail = remember { mutableStateOf<OutboundContact?>(null) }
    LazyColumn {
        item { PoolFilterRow(vm) }
        item { PoolSearchField(vm) }
        if (vm.poolError.isNotBlank()) item { Text(vm.poolError) }
        items(vm.pool) { row ->
            Row(Modifier.clickable(onClick = OpenDetailFromRowAction(row, detail)), verticalAlignment = Alignment.CenterVertically) {
                Checkbox(row in vm.poolSelected, SelectPoolAction(vm, row))
                CustomersScreenItem(vm, row, picking = false, dial = { DialContactAction(dial, it)() }, detail = detail)
            }
        }
        item { CustomersPoolButton(vm)(this) }
    }
    detail.value?.let { row ->
        val (phone, whatsapp) = contactPhoneDetailLines(vm, row)
        AlertDialog(
            onDismissRequest = { detail.value = null },
            confirmButton = { IconButton(onClick = DialContactAction(dial, row)) { CallContactIcon(row)() } },
            title = { Text(contactDisplayName(row)) },
            text = { Text(listOf(phone, whatsapp, contactOrigin(row)).filter { it.isNotEmpty() }.joinToString("\n")) },
        )
    }
}
