/*
 * Draws the update-check screen: a themed scaffold whose top bar offers back and refresh, around a
 * pull-to-refresh area whose busy flag and refresh action both come from UpdateViewModel. The
 * installed build's version code is compared with the online Android release to decide whether a
 * newer version exists. That result, the release and a hoisted notes-expanded flag are passed down
 * to the content. UpdateScreenHeader renders the result, version, offline-install and
 * release-notes cards, reading both the view model and the live USB state. Small helpers draw
 * version cells and tinted message panels, and the palette constants at the end color all of it.
 */
package com.jallato.mobile.update

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.lightColorScheme
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.jallato.mobile.BuildConfig
import com.jallato.mobile.device.DeviceRuntime
import com.jallato.mobile.device.DeviceState
import com.jallato.mobile.device.UsbStatus

/**
 * The opt-in is required because PullToRefreshBox is marked experimental in Material 3.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun UpdateScreen(
    model: UpdateViewModel,
    device: DeviceState,
    idle: Boolean,
    back: () -> Unit,
) {
    val latest = model.online?.android
    // A null release means no online result was read, so newer stays false. For example, an online
    // versionCode of 42 against an installed 41 gives true, while 41 or 40 gives false.
    val newer = latest != null && latest.versionCode > BuildConfig.VERSION_CODE
    val notes = model.online?.notes
    // Keyed on notes, so new notes text starts collapsed again. The flag is held here and passed
    // down, so the header's toggle keeps its value across recompositions.
    val expandedNotes = remember(notes) { mutableStateOf(false) }

    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = Blue,
            background = Background,
            surface = Color.White,
            onSurface = Ink,
        ),
    ) {
        Scaffold(
            containerColor = Background,
            topBar = {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color.White)
                        .statusBarsPadding()
                        .padding(horizontal = 8.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    IconButton(onClick = back) {
                        Icon(Icons.Filled.ArrowBack, "返回")
                    }
                    Text(
                        "检查更新",
                        modifier = Modifier.weight(1f),
                        color = Ink,
                        fontSize = 19.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    // Disabled while a check is running, so the button can't start a second one.
                    // The pull gesture below calls the same check.
                    IconButton(onClick = model::check, enabled = !model.busy) {
                        Icon(Icons.Filled.Refresh, "刷新")
                    }
                }
            },
        ) { padding ->
            PullToRefreshBox(
                isRefreshing = model.busy,
                onRefresh = model::check,
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding),
            ) {
                // UpdateScreenContent returns something invoked with padding. It gets zero padding
                // because the scaffold's inner padding is already applied to the box above.
                UpdateScreenContent(model, newer, latest, expandedNotes, idle, device)(PaddingValues())
            }
        }
    }
}

/**
 * The update's own cards, above the firmware list: the check's result, the versions, the offline
 * build and the notes.
 */
@Composable
internal fun UpdateScreenHeader(
    model: UpdateViewModel,
    idle: Boolean,
    latest: AndroidRelease?,
    newer: Boolean,
    expandedNotes: MutableState<Boolean>,
) {
    // Delegating to the caller's MutableState makes the toggle below write back to the flag held
    // in UpdateScreen.
    var expandedNotes by expandedNotes
    // Collects the device state itself rather than using a parameter, so the offline hint follows
    // USB changes. Collection pauses while the lifecycle is below started.
    val device by DeviceRuntime.state.collectAsStateWithLifecycle()
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Surface(
            shape = RoundedCornerShape(26.dp),
            color = Color.White,
            shadowElevation = 0.dp,
            border = BorderStroke(1.dp, Color(0x33BFCBDA)),
            modifier = Modifier.fillMaxWidth(),
        ) {
            Column(Modifier.padding(20.dp)) {
                Text(
                    if (newer) "发现新版本" else "当前已是最新版本",
                    color = Ink,
                    fontSize = 26.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    when {
                        model.busy -> "正在检查在线服务器和设备状态。"
                        newer -> "在线服务器提供了更高版本的安装包。"
                        latest != null -> "渠道版离线可用；重新检查取得的是同一版本。"
                        else -> "继续显示最近一次成功读取的在线版本。"
                    },
                    modifier = Modifier.padding(top = 6.dp),
                    color = Muted,
                    fontSize = 13.sp,
                    lineHeight = 20.sp,
                )
                // published must be exactly true. A null or false flag hides the download button
                // even when a newer version exists.
                if (newer && model.online?.published == true) {
                    Button(
                        onClick = model::download,
                        enabled = true,
                        modifier = Modifier
                            .padding(top = 16.dp)
                            .fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(containerColor = Blue),
                    ) { Text("下载安装包") }
                }
            }
        }
        Surface(
            shape = RoundedCornerShape(24.dp),
            color = Color.White,
            border = BorderStroke(1.dp, Color(0x33BFCBDA)),
            modifier = Modifier.fillMaxWidth(),
        ) {
            Row(Modifier.padding(20.dp)) {
                VersionCell("当前版本", "v${BuildConfig.VERSION_NAME}", Modifier.weight(1f))
                // Shows a loading placeholder until an online release has been read.
                VersionCell("最新版本", latest?.versionName ?: "加载中", Modifier.weight(1f))
                Column(
                    Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Text("服务器", color = Muted, fontSize = 10.sp, lineHeight = 14.sp)
                    // Connection is judged only by whether the view model holds an online result.
                    // When that result is null, the text uses the Danger color.
                    Text(
                        if (model.online == null) "未连接" else "已连接",
                        color = if (model.online == null) Danger else Ink,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        }
        Surface(
            shape = RoundedCornerShape(24.dp),
            color = Color.White,
            border = BorderStroke(1.dp, Color(0x33BFCBDA)),
            modifier = Modifier.fillMaxWidth(),
        ) {
            Column(
                Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text("离线渠道版", color = Ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                Text(
                    "安装时只写入这台设备的 USB Host 渠道。安装后请自行回到首页连接 USB 设备。",
                    modifier = Modifier.fillMaxWidth(),
                    color = Muted,
                    fontSize = 12.sp,
                    lineHeight = 19.sp,
                )
                // Enabled only when the caller reports idle, and tapping it starts the view
                // model's offline install.
                Button(
                    onClick = model::installOffline,
                    enabled = idle,
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = Blue),
                ) { Text("从本机安装离线版") }
                Text(
                    when {
                        model.offline != OfflineStatus.Empty ->
                            "sideload，不发起在线校验。"
                        device.status == UsbStatus.Connected ->
                            "仅支持无通用渠道、只携带 USB Host 渠道的离线安装包。"
                        else ->
                            "如果没有反应，请先回首页通过 USB 连接这台设备。"
                    },
                    color = Muted,
                    fontSize = 11.sp,
                    lineHeight = 17.sp,
                )
            }
        }
        Surface(
            shape = RoundedCornerShape(24.dp),
            color = Color.White,
            border = BorderStroke(1.dp, Color(0x33BFCBDA)),
            modifier = Modifier.fillMaxWidth(),
        ) {
            Column(
                Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text("本次更新", color = Ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                Text(
                    model.online?.notes ?: "连接后显示在线更新说明。",
                    modifier = Modifier
                        .fillMaxWidth()
                        .animateContentSize(),
                    color = Color(0xFF4A5866),
                    fontSize = 12.sp,
                    lineHeight = 19.sp,
                    maxLines = if (expandedNotes) Int.MAX_VALUE else 6,
                    overflow = TextOverflow.Ellipsis,
                )
                // The toggle appears only for notes longer than 120 characters, so a 121-character
                // note shows it and a 120-character one doesn't. Null notes count as empty and get
                // no toggle.
                if ((model.online?.notes ?: "").length > 120) {
                    Text(
                        if (expandedNotes) "收起" else "展开",
                        modifier = Modifier
                            .clickable { expandedNotes = !expandedNotes }
                            .padding(vertical = 6.dp),
                        color = Teal,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        }
    }
}

@Composable
private fun VersionCell(label: String, value: String, modifier: Modifier) {
    // The label sits above the value. The caller's modifier carries the row weight, so the three
    // cells share the width equally.
    Column(modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(label, color = Muted, fontSize = 10.sp, lineHeight = 14.sp)
        Text(value, color = Ink, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
private fun MessagePanel(message: String, color: Color) {
    // The background is the message color at 6% alpha, so each panel is a faint tint of its own
    // text color.
    Surface(shape = RoundedCornerShape(12.dp), color = color.copy(alpha = 0.06f)) {
        Text(
            message,
            Modifier
                .fillMaxWidth()
                .padding(14.dp),
            color = color,
            fontSize = 12.sp,
            lineHeight = 19.sp,
        )
    }
}

/**
 * Notices use a blue panel, while errors below use Danger.
 */
@Composable
internal fun UpdateScreenNotice(text: String) = MessagePanel(text, Blue)

/** A blank error shows nothing. */
@Composable
internal fun UpdateScreenError(text: String) {
    if (text.isNotBlank()) MessagePanel(text, Danger)
}

internal val Blue = Color(0xFF246BFD)

internal val Ink = Color(0xFF172C4B)

internal val Muted = Color(0xFF7B8BA4)

/**
 * Private, and used only for the theme background and the scaffold container on this screen.
 */
private val Background = Color(0xFFF3F6FC)
