package com.jallato.mobile.update

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jallato.mobile.BuildConfig
import com.jallato.mobile.device.DeviceState

internal val Teal = Color(0xFF159B79)

internal val Danger = Color(0xFFD64545)

/** The app's own update state above the firmware list: its version, the newest one and the notes. */
@Composable
internal fun UpdateScreenHeader(
    model: UpdateViewModel,
    idle: Boolean,
    latest: AndroidRelease?,
    newer: Boolean,
    expandedNotes: MutableState<Boolean>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(if (newer) "发现新版本 ${latest?.versionName}" else "当前已是最新版本", color = Ink, fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
        Text("当前版本 v${BuildConfig.VERSION_NAME}", color = Muted, fontSize = 12.sp)
        model.online?.notes?.takeIf { it.isNotBlank() }?.let { notes ->
            Text(
                notes,
                modifier = Modifier.fillMaxWidth(),
                color = Muted,
                fontSize = 12.sp,
                maxLines = if (expandedNotes.value) Int.MAX_VALUE else 3,
                overflow = TextOverflow.Ellipsis,
            )
            TextButton(onClick = { expandedNotes.value = !expandedNotes.value }) { Text(if (expandedNotes.value) "收起" else "展开", color = Teal) }
        }
        TextButton(onClick = model::check, enabled = idle && !model.busy) { Text("检查更新", color = Blue) }
    }
}

@Composable
internal fun UpdateScreenError(text: String) {
    if (text.isNotBlank()) UpdateScreenPanel(text, Danger)
}

@Composable
internal fun UpdateScreenNotice(text: String) = UpdateScreenPanel(text, Blue)

@Composable
private fun UpdateScreenPanel(text: String, color: Color) {
    Surface(shape = RoundedCornerShape(12.dp), color = color.copy(alpha = 0.06f)) {
        Text(text, Modifier.fillMaxWidth().padding(14.dp), color = color, fontSize = 12.sp)
    }
}

/** Whether the 外呼宝 device is connected over USB. */
@Composable
internal fun UpdateScreenDeviceCard(device: DeviceState) {
    Surface(shape = RoundedCornerShape(16.dp), color = Color.White) {
        Text(
            if (device.connected) "外呼宝 已通过 USB 连接" else "外呼宝 未连接：刷写前请用 USB 连接设备",
            Modifier.fillMaxWidth().padding(16.dp),
            color = if (device.connected) Ink else Muted,
            fontSize = 13.sp,
        )
    }
}

/** The firmware the connected device reports. */
@Composable
internal fun UpdateScreenInstalled(device: DeviceState) {
    Text("设备固件 ${device.firmware}", color = Teal, fontSize = 12.sp)
}

@Composable
internal fun UpdateScreenFooter() {
    Text("刷写在浏览器中进行，请保持 USB 连接直到完成。", color = Muted, fontSize = 11.sp)
}
