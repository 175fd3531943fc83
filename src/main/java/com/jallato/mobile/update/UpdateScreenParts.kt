package com.jallato.mobile.update

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jallato.mobile.device.DeviceState

internal val Teal = Color(0xFF159B79)

internal val Danger = Color(0xFFD64545)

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
