/*
 * Shows the device's screen readings as grouped fact cards and offers a full-screen dead-pixel
 * test. The readings come from one call to ScreenFacts.read, whose sections each supply a title,
 * an icon and rows of label/value pairs. A remembered boolean connects the start button to the
 * dialog: the button sets it, and the dialog's onDone clears it. The dialog steps an index through
 * DeadPixelColors on each tap. The internal helpers at the bottom get the Display and the pixel
 * size in a way that works across API levels, format numbers, and turn Configuration bit fields
 * into labels.
 */
package io.github.quademex.yichuan.view.tools.detail

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.util.DisplayMetrics
import android.view.Display
import android.view.WindowManager
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CropFree
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import io.github.quademex.yichuan.view.tools.FactCard
import io.github.quademex.yichuan.view.tools.FactRow
import kotlinx.coroutines.delay
import java.util.Locale

/**
 * 屏幕信息：按分组列出屏幕相关读数，外加坏点检测。全部零权限。
 */
@Composable
fun ScreenInfoTool() {
    val context = LocalContext.current
    val view = LocalView.current
    // remember has no keys, so the facts are read once when this composable enters composition.
    // Later recompositions reuse the same list and do not read the screen again.
    val sections = remember { ScreenFacts.read(context, view) }
    var showDeadPixel by remember { mutableStateOf(false) }

    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        sections.forEach { sec ->
            FactCard(sec.title, icon = sec.icon) {
                // Each row is taken apart as a (label, value) pair. A divider goes only before
                // rows after the first, so n rows get n-1 dividers.
                sec.rows.forEachIndexed { i, (label, value) ->
                    if (i > 0) HorizontalDivider()
                    FactRow(label, value)
                }
            }
        }

        FactCard("坏点检测", Icons.Filled.CropFree) {
            Text(
                "依次铺满黑 → 白 → 红 → 绿 → 蓝 → 青 → 品红 → 黄 → 灰。中间任何一屏用眼睛扫一遍四角、边缘和挖孔附近，亮点、暗点、偏色都是坏点。\n点屏幕换下一个颜色，走完最后一个自动退出；返回键随时退出。",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Button({ showDeadPixel = true }, Modifier.fillMaxWidth()) {
                Text("开始测试")
            }
        }

        Text(
            "全部零权限。\n「物理分辨率」和「可用分辨率」是两回事 —— 前者是面板的真实像素，后者扣掉了系统栏。本机两者相同，是因为应用是边到边布局的。\n「像素密度」同时给两个数：`densityDpi` 是 Android 给布局用的「桶」（决定 1dp 等于几个像素），`x/y dpi` 才是面板的实测密度。这台机器前者报 480、后者约 392 —— 差这么多是常态，不是读错了。\n刷新率列的是这块屏支持的全部模式，不是当前正在跑的那一个。",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }

    // 全屏坏点测试，结束或按返回键时关闭。
    if (showDeadPixel) {
        // When onDone clears the flag, the dialog leaves composition and its remembered index is
        // dropped. The next run therefore starts again at black.
        DeadPixelTest(onDone = { showDeadPixel = false })
    }
}

/**
 * 坏点测试：依次铺满黑 → 白 → 红 → 绿 → 蓝 → 青 → 品红 → 黄 → 灰。
 * 全屏 [Dialog]，点屏依次换色，返回键随时退出。
 */
@Composable
private fun DeadPixelTest(onDone: () -> Unit) {
    // This indexes DeadPixelColors and only counts up. The tap handler keeps it within
    // 0..lastIndex.
    var i by remember { mutableIntStateOf(0) }
    // 每次换色短暂显示颜色名和进度，1.6 秒后隐藏。
    val flashing = remember { mutableStateOf(true) }
    // The effect is keyed on i, so each colour change cancels the previous delay and starts a new
    // one. Because of this, the hint stays visible for 1.6 s after the most recent tap, and
    // setting it back to true shows it again after it has hidden.
    LaunchedEffect(i) { flashing.value = true; delay(1600); flashing.value = false }
    val (name, color) = DeadPixelColors[i]

    Dialog(
        onDismissRequest = onDone, // onDismiss = 返回键,退出测试
        properties = DialogProperties(
            dismissOnBackPress = true, // 默认 true;显式以展示意图。返回键随时退出。
            usePlatformDefaultWidth = false, decorFitsSystemWindows = false,
        ),
    ) {
        HideSystemBarsForMeasurement()
        Box(
            modifier = Modifier.fillMaxSize().background(color)
                // 无 ripple 时 indication 保持 null,避免在接近全白的底色上出现无意义水波纹。
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {
                    // On the last colour (index 8 of 9), a tap ends the test instead of
                    // incrementing, so DeadPixelColors[i] never goes out of range.
                    if (i == DeadPixelColors.lastIndex) onDone() else i++ // 走完最后一个自动退出
                },
            contentAlignment = Alignment.Center,
        ) {
            if (flashing.value) { // 换色后短暂显示的提示
                // The weights add up to 1, so luminance runs from 0 to 1. For example, yellow
                // gives 0.299+0.587 = 0.886 and gets black text, blue gives 0.114 and gets white,
                // and 50% grey gives 128/255 ≈ 0.502, which is just over 0.5 and gets black.
                val hint = if (luminance(color) > 0.5f) Color.Black else Color.White
                Text(
                    "$name　${i + 1}/${DeadPixelColors.size}\n点一下换下一个",
                    color = hint, style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center,
                )
            }
        }
    }
}

/** 亮度，用于在当前颜色上放可读文字（0~1,Rec.601 感知权重）。 */
private fun luminance(c: Color) = 0.299f * c.red + 0.587f * c.green + 0.114f * c.blue

// ── 纯函数工具 ─────────────────────────────────────────────

/** API30 用 [Context.getDisplay],老版本 fallback WindowManager.defaultDisplay。 */
internal fun displayCompat(context: Context): Display? {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        context.display
    } else {
        // The safe cast gives null if the service is not a WindowManager, so callers must handle a
        // null Display.
        @Suppress("DEPRECATION")
        (context.getSystemService(Context.WINDOW_SERVICE) as? WindowManager)?.defaultDisplay
    }
}

/** 像素尺寸:API30 取最大窗口边界(整块屏),老版本退到 display 的 real metrics。 */
internal fun realSizePx(context: Context): Pair<Int, Int> {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        // The largest window's bounds are the panel's, also in split screen or a resized window.
        val bounds = (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager)
            .maximumWindowMetrics.bounds
        // These are raw pixel bounds in the current orientation, so width and height swap when the
        // device rotates.
        bounds.width() to bounds.height()
    } else {
        // If displayCompat returns null, getRealMetrics is skipped and the fresh DisplayMetrics
        // keeps its zero fields, so the result is 0 to 0.
        val dm = DisplayMetrics()
        @Suppress("DEPRECATION")
        displayCompat(context)?.getRealMetrics(dm)
        dm.widthPixels to dm.heightPixels
    }
}

/**
 * Locale.US keeps a dot as the decimal separator whatever the device locale is, so 392.46f gives
 * "392.5".
 */
internal fun round1(v: Float): String = "%.1f".format(Locale.US, v)
/**
 * This overload takes an Int such as densityDpi, so 480 gives "480.0".
 */
internal fun round1(v: Int): String = "%.1f".format(Locale.US, v.toFloat())
internal fun round2(v: Float): String = "%.2f".format(Locale.US, v)

internal fun screenLayoutName(config: Configuration): String {
    // The mask keeps only the size bits. Any value other than the four named sizes, including the
    // undefined value, gives "unknown".
    val size = when (config.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) {
        Configuration.SCREENLAYOUT_SIZE_SMALL -> "small"
        Configuration.SCREENLAYOUT_SIZE_NORMAL -> "normal"
        Configuration.SCREENLAYOUT_SIZE_LARGE -> "large"
        Configuration.SCREENLAYOUT_SIZE_XLARGE -> "xlarge"
        else -> "unknown"
    }
    // An undefined long-screen value falls to the same label as LONG_NO.
    val aspect = when (config.screenLayout and Configuration.SCREENLAYOUT_LONG_MASK) {
        Configuration.SCREENLAYOUT_LONG_NO -> "普通比例"
        Configuration.SCREENLAYOUT_LONG_YES -> "长屏"
        else -> "普通比例"
    }
    // A densityDpi of 0 is reported as undefined instead of as "0 dpi".
    val dpi = if (config.densityDpi == 0) "未定义" else "${config.densityDpi} dpi"
    return "$size / $aspect / $dpi"
}

internal fun uiModeName(config: Configuration): String {
    // Only the type bits are compared. An undefined type or any newer type falls to "其他".
    val kind = when (config.uiMode and Configuration.UI_MODE_TYPE_MASK) {
        Configuration.UI_MODE_TYPE_NORMAL -> "普通"
        Configuration.UI_MODE_TYPE_DESK -> "桌面底座"
        Configuration.UI_MODE_TYPE_CAR -> "车机"
        Configuration.UI_MODE_TYPE_TELEVISION -> "电视"
        Configuration.UI_MODE_TYPE_APPLIANCE -> "家电"
        Configuration.UI_MODE_TYPE_WATCH -> "手表"
        Configuration.UI_MODE_TYPE_VR_HEADSET -> "VR 头显"
        else -> "其他"
    }
    // Night bits that are neither NO nor YES, such as the undefined value, are shown as
    // unspecified.
    val night = when (config.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
        Configuration.UI_MODE_NIGHT_NO -> "浅色"
        Configuration.UI_MODE_NIGHT_YES -> "深色"
        else -> "未指定"
    }
    return "$kind / $night"
}

internal fun yesNo(v: Boolean) = if (v) "是" else "否"

/**
 * Names the Display.HdrCapabilities HDR_TYPE_* values. Any other value is shown with its raw
 * number.
 */
internal fun hdrTypeName(t: Int): String = when (t) {
    // Two when branches share each of these lines, separated by semicolons.
    Display.HdrCapabilities.HDR_TYPE_DOLBY_VISION -> "Dolby Vision"; Display.HdrCapabilities.HDR_TYPE_HDR10 -> "HDR10"
    Display.HdrCapabilities.HDR_TYPE_HLG -> "HLG"; Display.HdrCapabilities.HDR_TYPE_HDR10_PLUS -> "HDR10+"
    else -> "未知类型 $t"
}

/** 坏点测试:这些色块在底色上,亮点/暗点/偏色一眼就显。名字 + 颜色。 */
private val DeadPixelColors = listOf(
    "黑" to Color.Black,
    "白" to Color.White,
    "红" to Color.Red,
    "绿" to Color.Green,
    "蓝" to Color.Blue,
    "青" to Color.Cyan,
    "品红" to Color.Magenta,
    "黄" to Color.Yellow,
    "50% 灰" to Color(0xFF808080),
)
