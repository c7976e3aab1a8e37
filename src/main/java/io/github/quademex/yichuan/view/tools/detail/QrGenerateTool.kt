/*
 * Turns typed text into a QR code image and can save it as a PNG. The composable keeps the text,
 * the chosen error-correction level and the save status in remembered state. Whenever the text,
 * level or pixel size changes, produceState re-runs encodeQr on a background dispatcher and maps
 * the outcome to Idle, Ok or TooLong. savePng writes the current bitmap through MediaStoreOutput's
 * create, publish and abort steps and returns a status string, and the UI colours that string by
 * its leading ✅ or ❌ mark.
 */
package io.github.quademex.yichuan.view.tools.detail

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import io.github.quademex.yichuan.audio.MediaStoreOutput
import io.github.quademex.yichuan.ui.loading.RingSize
import io.github.quademex.yichuan.ui.loading.YichuanIndeterminateRing
import io.github.quademex.yichuan.view.tools.DenseFactRow
import io.github.quademex.yichuan.view.tools.FactCard
import io.github.quademex.yichuan.view.tools.FactRow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 二维码生成：输字渲染成黑白二维码贴在底下，能存 PNG。
 *
 * 网络/权限：都不要。zxing 算矩阵、Bitmap 画图、落盘走 [MediaStoreOutput]；
 * 扫码那部分（CAMERA）没做，归系统相机/微信。
 *
 * 容错级别：
 * - L：7% 可恢复面积
 * - M：15%（默认）
 * - Q：25%
 * - H：30%
 * 同样内容，容错越高码越大。zxing 提供枚举。
 *
 * 输入上限 1200 字符。装不下就告诉用户降级别或缩短。
 */
@Composable
fun QrGenerateTool() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()

    // 生成尺寸：240dp 按屏幕密度换算成像素，至少 120px
    val sidePx = with(LocalDensity.current) { 240.dp.roundToPx() }.coerceAtLeast(120)

    var text by remember { mutableStateOf("") }
    // The level is stored as its enum name and turned back into the enum by valueOf below. Every
    // value assigned here comes from an ErrorCorrectionLevel name, so valueOf cannot throw.
    var levelName by remember { mutableStateOf(ErrorCorrectionLevel.M.name) }
    // Set while a save is running; used both to ignore repeat clicks and to disable the button.
    var saving by remember { mutableStateOf(false) }
    // Null hides the status line. Each new save clears it before starting.
    var savedMsg by remember { mutableStateOf<String?>(null) }

    val level = ErrorCorrectionLevel.valueOf(levelName)

    // 编码+渲染一起过后台——zxing 算矩阵不阻塞主线程，尺寸大后更明显
    val result by produceState<QrResult>(QrResult.Idle, text, levelName, sidePx) {
        // Blank text short-circuits to Idle without background work. encodeQr would return null
        // for blank text, which would otherwise show up as TooLong.
        if (text.isBlank()) { value = QrResult.Idle; return@produceState }
        // Any change to text, levelName or sidePx cancels this producer and starts it again, so
        // level here always matches levelName. A null result means encoding failed for any reason,
        // and every such failure is shown as TooLong.
        value = withContext(Dispatchers.Default) { encodeQr(text, level, sidePx) }
            ?.let { QrResult.Ok(it) }
            ?: QrResult.TooLong
    }

    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        FactCard(title = "内容", icon = Icons.Filled.QrCode) {
            OutlinedTextField(
                value = text,
                onValueChange = { text = it.take(1200) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("文字 / 链接 / 任意内容") },
                maxLines = 6,
                minLines = 3,
            )
            Spacer(Modifier.height(4.dp))
            Text(
                "已输入 ${text.length} 字符" + if (text.length >= 1200) "（上限 1200）" else "",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.height(10.dp))
            Text("容错级别",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.height(6.dp))
            // Horizontal scrolling keeps the four chips from overflowing on narrow screens.
            Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top) {
                for (lv in ErrorCorrectionLevel.entries) {
                    FilterChip(
                        selected = lv.name == levelName,
                        onClick = { levelName = lv.name },
                        label = { Text("${lv.name} · ${lvPct(lv)}") },
                    )
                }
            }
        }

        FactCard(title = "二维码") {
            // Binding result to the local r lets the Ok branch smart-cast and read r.bitmap.
            when (val r = result) {
                QrResult.Idle ->
                    Box(Modifier.fillMaxWidth().height(240.dp), contentAlignment = Alignment.Center) {
                        Text("上面输入内容后这里会出现二维码",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.outline,
                            textAlign = TextAlign.Center)
                    }
                QrResult.TooLong ->
                    Text("这段内容在这个容错级别下装不下。降低容错级别（H → Q → M → L）能塞进更多，或者把内容改短一点。",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.error)
                is QrResult.Ok -> {
                    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                        // Displayed at 240dp, the same size sidePx was derived from, so the bitmap
                        // is drawn close to one image pixel per screen pixel.
                        Image(
                            bitmap = r.bitmap.asImageBitmap(),
                            contentDescription = "生成的二维码",
                            modifier = Modifier.size(240.dp).clip(RoundedCornerShape(8.dp)),
                        )
                        Spacer(Modifier.height(10.dp))
                        Button(
                            onClick = {
                                if (saving) return@Button
                                saving = true; savedMsg = null
                                scope.launch {
                                    // r.bitmap is captured at click time, so if the text changes
                                    // during a save, the earlier bitmap is still the one written.
                                    // savePng switches to IO itself, and the state writes here run
                                    // on the composition scope.
                                    savedMsg = savePng(ctx, r.bitmap)
                                    saving = false
                                }
                            },
                            enabled = !saving,
                        ) {
                            Icon(Icons.Filled.Save, null)
                            Spacer(Modifier.size(8.dp))
                            // While saving, the spinner takes the place of the button label.
                            if (saving) YichuanIndeterminateRing(size = RingSize.Tiny,
                                color = LocalContentColor.current,
                                contentDescription = "正在保存…",
                                labelStyle = MaterialTheme.typography.labelLarge)
                            else Text("保存到下载")
                        }
                        savedMsg?.let {
                            Spacer(Modifier.height(8.dp))
                            Text(it,
                                style = MaterialTheme.typography.bodySmall,
                                color = if (it.startsWith("✅")) MaterialTheme.colorScheme.primary
                                        else MaterialTheme.colorScheme.error)
                        }
                    }
                }
            }
        }

        FactCard(title = "说明") {
            DenseFactRow("生成尺寸", "${sidePx}px（按屏幕密度换算自 240dp）")
            DenseFactRow("纠错库", "zxing core 3.5.4 · Apache-2.0")
            DenseFactRow("网络与权限", "都不要。全程本机计算")
            FactRow(
                "容错级别怎么选",
                "L 7% / M 15% / Q 25% / H 30%——数字是可被污损覆盖的面积比例。越高越抗脏越抗反光，但同样的内容要更大的码。屏幕给人扫选 M 够用；要印在纸上、可能被蹭脏，用 Q 或 H。"
            )
            FactRow(
                "为什么没做「扫一扫」",
                "扫码要 CAMERA 权限和一套取景界面，是另一件事。本应用只做「把文字变成码」，扫的部分交给系统相机或微信。"
            )
        }
    }
}


/**
 * The when covers every enum constant, so no else branch is needed.
 */
private fun lvPct(lv: ErrorCorrectionLevel): String = when (lv) {
    ErrorCorrectionLevel.L -> "7%"
    ErrorCorrectionLevel.M -> "15%"
    ErrorCorrectionLevel.Q -> "25%"
    ErrorCorrectionLevel.H -> "30%"
}


/**
 * 编码成矩阵再上色。黑像素 → ARGB 黑（0xFF000000），空像素 → 白（0xFFFFFFFF）。
 * 编码失败返回 null。
 */
private fun encodeQr(text: String, level: ErrorCorrectionLevel, sidePx: Int): Bitmap? {
    // The composable already filters blank text; this guard makes direct calls return null as
    // well.
    if (text.isBlank()) return null
    // UTF-8 lets non-Latin text such as Chinese be encoded. The 4-module margin is drawn inside
    // the output size, not added to it.
    val hints = mapOf<EncodeHintType, Any>(
        EncodeHintType.CHARACTER_SET to "UTF-8",
        EncodeHintType.ERROR_CORRECTION to level,
        EncodeHintType.MARGIN to 4,  // 4 模块的静区
    )
    val matrix = try {
        // QRCodeWriter scales the matrix to at least sidePx. For example, at density 3, sidePx is
        // 720; a version 1 code is 21 modules plus 8 margin modules, or 29. Each module becomes
        // 720 / 29 = 24 pixels, and the 24 leftover pixels are added as padding. If the code needs
        // more modules than sidePx has pixels, the matrix comes out larger than requested. A
        // too-large payload makes encode throw, which is caught here.
        QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, sidePx, sidePx, hints)
    } catch (e: Throwable) {
        // 装不下或其他编码异常都统一返回 null，由调用方显示 TooLong
        null
    } ?: return null

    // Sizes are read from the matrix rather than from sidePx because the matrix can be larger than
    // sidePx.
    val w = matrix.width; val h = matrix.height
    val pixels = IntArray(w * h)
    for (y in 0 until h) {
        val row = y * w
        // Pixels are stored row by row with a stride of w, the layout createBitmap expects. toInt
        // keeps the bit pattern, so opaque black becomes a negative Int.
        for (x in 0 until w) pixels[row + x] = if (matrix.get(x, y)) 0xFF000000.toInt() else 0xFFFFFFFF.toInt()
    }
    return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888)
}


private suspend fun savePng(ctx: Context, bitmap: Bitmap): String = withContext(Dispatchers.IO) {
    // The millisecond timestamp keeps file names distinct across saves made at different times.
    val name = "二维码-${System.currentTimeMillis()}.png"
    // A failure to create the file ends the whole call early with an error message; nothing needs
    // cleaning up at this point.
    val sink = runCatching {
        MediaStoreOutput.create(ctx, name, "image/png", relSubdir = "图片")
    }.getOrElse { e -> return@withContext "❌ 建不了文件：${e.message}" }
    // 抛出或编码返回 false 一律 abort 清掉整条，只有写完才 publish
    try {
        // use closes the stream before publish, so the file is complete before it becomes visible.
        // If compress returns false, error throws, and the catch below aborts the entry.
        sink.stream.use { out ->
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) error("PNG 编码失败")
        }
        MediaStoreOutput.publish(ctx, sink)
        "✅ 已保存到 ${MediaStoreOutput.humanDir("图片")}/${sink.displayName}"
    } catch (e: Throwable) {
        // Any exception thrown after creation, including from publish, removes the partial entry
        // and returns its message as the status.
        MediaStoreOutput.abort(ctx, sink)
        "❌ 保存失败：${e.message}"
    }
}
