/*
 * Shows a call outcome's label as a small rounded chip, picking one tint from the label text and
 * using it for both background and text.
 */
package com.jallato.mobile.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jallato.mobile.data.CallOutcome

/**
 * 通话结果轻量药丸标签。
 *
 * 以透明色块 + 同色文字呈现结果标签；标签为空白时不渲染。
 * 不同结果通过语义色区分：意向=绿、拒绝=红、不明确=棕黄、AI助手 / 他人代接 / 语音信箱=紫、其他=灰蓝。
 */
@Composable
fun CallOutcomeTag(outcome: CallOutcome) {
    val label = outcome.label
    // An empty or whitespace-only label returns before any Surface is emitted, so nothing is added
    // to the layout.
    if (label.isBlank()) return
    // Matching is exact and case-sensitive, so a listed label with extra spaces falls to the
    // grey-blue else branch.
    val color = when (label) {
        "意向" -> Color(0xFF00886C)
        "拒绝" -> Color(0xFFC13D4A)
        "AI助手" -> Color(0xFF7452B5)
        "不明确" -> Color(0xFF996500)
        "他人代接" -> Color(0xFF7452B5)
        "语音信箱" -> Color(0xFF7452B5)
        else -> Color(0xFF68788F)
    }
    // The background reuses the tint at 10% alpha, and contentColor passes the full tint to the
    // Text below.
    Surface(
        shape = RoundedCornerShape(6.dp),
        color = color.copy(alpha = 0.10f),
        contentColor = color
    ) {
        // With maxLines = 1 the chip stays one line tall, and longer labels are clipped.
        Text(
            text = label,
            modifier = Modifier.padding(horizontal = 7.dp, vertical = 3.dp),
            fontSize = 11.sp,
            maxLines = 1
        )
    }
}
