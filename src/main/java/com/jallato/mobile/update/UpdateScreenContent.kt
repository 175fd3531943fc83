/*
 * Builds the scrollable body of the firmware update screen as a composable object that takes the
 * surrounding scaffold's padding. Items appear in a fixed order: header, then optional error and
 * notice, the device card, an installed-firmware row, one card per board release, and the footer.
 * Built-in and online release lists are merged into a single card per board. Each card's button
 * hands its release to the view model, and the button's state and label depend on the device
 * connection, the installed firmware string and the AI setting.
 */
package com.jallato.mobile.update

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Memory
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jallato.mobile.device.DeviceState

/**
 * Implementing the composable function type lets an instance be passed wherever a (PaddingValues)
 * -> Unit composable lambda is expected. All state comes in through the constructor, and the
 * expandedNotes state is shared with the header.
 */
internal class UpdateScreenContent(
    private val model: UpdateViewModel,
    private val newer: Boolean,
    private val latest: AndroidRelease?,
    private val expandedNotes: MutableState<Boolean>,
    private val idle: Boolean,
    private val device: DeviceState,
) : @Composable (PaddingValues) -> Unit {
    @Composable
    override fun invoke(padding: PaddingValues) {
        LazyColumn(
            Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            item { UpdateScreenHeader(model, idle, latest, newer, expandedNotes) }
            // The error and notice items are added only while their model values are non-null, so
            // the items below them shift position.
            model.error?.let { item { UpdateScreenError(it) } }
            model.notice?.let { item { UpdateScreenNotice(it) } }
            item { UpdateScreenDeviceCard(device) }
            // The installed row needs both a connection and a non-blank firmware string.
            if (device.connected && device.firmware.isNotBlank()) {
                item { UpdateScreenInstalled(device) }
            }
            // Online releases replace built-in ones for the same board
            (model.builtin?.firmware.orEmpty() + model.online?.firmware.orEmpty())
                .associateBy { it.board }.values.forEach { f ->
                    item(f.board) {
                        Surface(shape = RoundedCornerShape(16.dp), color = Color.White) {
                            Row(
                                Modifier.fillMaxWidth().padding(16.dp),
                                horizontalArrangement = Arrangement.spacedBy(12.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Icon(Icons.Rounded.Memory, null, Modifier.size(25.dp), tint = Blue)
                                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                                    // Only the exact board "generic" gets the 4MB label; every
                                    // other board shows the WROVER-E / 16MB label.
                                    Text("外呼宝 · ${if (f.board == "generic") "4MB" else "WROVER-E / 16MB"}", color = Ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                                    Text(f.version, color = Muted, fontSize = 11.sp, lineHeight = 16.sp)
                                    // The marker depends on an exact string match between the
                                    // device's firmware and this release's version.
                                    if (device.connected && device.firmware == f.version) {
                                        Text("已是此版本", color = Teal, fontSize = 10.sp, lineHeight = 14.sp)
                                    }
                                }
                                OutlinedButton(
                                    onClick = { model.firmware(f) },
                                    enabled = !model.busy && idle && !device.aiEnabled,
                                    shape = RoundedCornerShape(10.dp),
                                    contentPadding = PaddingValues(horizontal = 14.dp, vertical = 6.dp)
                                ) {
                                    Text(
                                        when {
                                            device.connected && device.firmware == f.version -> "无需重刷"
                                            device.aiEnabled -> "关闭 AI 后重刷"
                                            device.connected -> "浏览器刷写"
                                            else -> "首刷"
                                        },
                                        fontSize = 11.sp,
                                        lineHeight = 16.sp
                                    )
                                }
                            }
                        }
                    }
                }
            item { UpdateScreenFooter() }
        }
    }
}
