/*
 * Gathers facts about the current screen from Android display APIs and returns them as titled
 * Section lists of label-to-value string rows. read fetches the Display, DisplayMetrics and
 * Configuration once and passes them to separate row builders for size and density, refresh rate,
 * and HDR and colour. The cutout section takes a View instead, because cutout data comes from the
 * root window insets. When the Display is null, the refresh and colour sections still appear, each
 * with a single placeholder row. Numbers are formatted with Locale.US so the decimal separator is
 * always a dot.
 */
package io.github.quademex.yichuan.view.tools.detail

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.util.DisplayMetrics
import android.view.Display
import android.view.View
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AspectRatio
import androidx.compose.material.icons.filled.ColorLens
import androidx.compose.material.icons.filled.CropFree
import androidx.compose.material.icons.filled.Speed
import java.util.Locale
import kotlin.math.hypot

internal object ScreenFacts {

    /**
     * Reads the screen facts as sections.
     *
     * @param view needed for the cutout, since insets belong to a View ([View.getRootWindowInsets])
     */
    fun read(context: Context, view: View): List<Section> {
        // The display may be null, and both refreshRows and colorRows handle that case.
        val display = displayCompat(context)
        val dm = context.resources.displayMetrics
        val cfg = context.resources.configuration
        return listOfNotNull(
            Section("分辨率与密度", Icons.Filled.AspectRatio, sizeRows(context, dm, cfg)),
            Section("刷新率", Icons.Filled.Speed, refreshRows(display)),
            Section("HDR 与色彩", Icons.Filled.ColorLens, colorRows(display)),
            cutoutSection(view),
        )
    }

    /**
     * Compares the real pixel size with the usable DisplayMetrics size, then derives inches from
     * xdpi/ydpi and dp from density.
     */
    private fun sizeRows(context: Context, dm: DisplayMetrics, cfg: Configuration): List<Pair<String, String>> = buildList {
        val real = realSizePx(context)
        add("物理分辨率" to "${real.first} × ${real.second} px")
        add("可用分辨率" to "${dm.widthPixels} × ${dm.heightPixels} px")

        // the difference between the real and the usable size is what the system bars take
        if (real.first > 0 && real.second > 0 && (real.first != dm.widthPixels || real.second != dm.heightPixels)) {
            add("被系统栏让掉" to "${real.first - dm.widthPixels} × ${real.second - dm.heightPixels} px")
        }
        // For example, 1080 px at xdpi 400 gives 2.70 in, and 2400 px at ydpi 400 gives 6.00 in,
        // so hypot yields a 6.58 in diagonal.
        val inW = real.first / dm.xdpi
        val inH = real.second / dm.ydpi
        add("物理尺寸（约）" to "%.2f × %.2f 英寸".format(Locale.US, inW, inH))
        add("对角线（约）" to "%.2f 英寸".format(Locale.US, hypot(inW.toDouble(), inH.toDouble())))
        add("像素密度" to "${dm.densityDpi} dpi（物理 x${round1(dm.xdpi)} / y${round1(dm.ydpi)}）")
        add("密度倍数" to "density ${round2(dm.density)}，fontScale ${round2(cfg.fontScale)}")
        add("字号缩放" to "%.0f%%".format(Locale.US, cfg.fontScale * 100f))
        // Pixels divided by density give dp, e.g. 1080 / 2.75 = 392.7 dp; the next line's toInt
        // truncates this to 392.
        add("屏幕宽高" to "%.1f × %.1f dp".format(Locale.US, dm.widthPixels / dm.density, dm.heightPixels / dm.density))
        add("最小宽度" to "sw${cfg.smallestScreenWidthDp}dp（当前宽 ${(dm.widthPixels / dm.density).toInt()}dp）")
        add("屏幕布局" to screenLayoutName(cfg))
        add("系统界面模式" to uiModeName(cfg))
    }

    private fun refreshRows(display: Display?): List<Pair<String, String>> {
        if (display == null) return listOf("刷新率" to "（拿不到 Display）")
        return buildList {
            val modes = display.supportedModes
            // An empty supportedModes array falls back to the current rate, so the range collapses
            // to one value.
            val maxHz = modes.maxOfOrNull { it.refreshRate } ?: display.refreshRate
            val minHz = modes.minOfOrNull { it.refreshRate } ?: display.refreshRate
            add("当前刷新率" to "%.2f Hz".format(Locale.US, display.refreshRate))
            add("支持范围" to "%.0f – %.0f Hz".format(Locale.US, minHz, maxHz))
            add("模式数量" to "${modes.size} 个")

            // every mode the panel advertises, one row each, highest refresh rate first
            modes.sortedByDescending { it.refreshRate }.forEach { m ->
                val current = m.modeId == display.mode.modeId
                add(
                    "模式 ${m.modeId}" + (if (current) "（当前）" else "") to
                        "${m.physicalWidth} × ${m.physicalHeight} @ %.0f Hz".format(Locale.US, m.refreshRate),
                )
            }
        }
    }

    private fun colorRows(display: Display?): List<Pair<String, String>> {
        if (display == null) return listOf("HDR" to "（拿不到 Display）")
        return buildList {
            add("此刻是 HDR" to yesNo(display.isHdr))
            add("此刻是广色域" to yesNo(display.isWideColorGamut))

            // Without HdrCapabilities, return@buildList leaves the lambda early, keeping the two
            // rows already added and ending with the unsupported row.
            val caps = display.hdrCapabilities ?: run {
                add("支持 HDR" to "本机不支持")
                return@buildList
            }
            // From API 34 the HDR types come from Display.mode; below that from the deprecated
            // Display.HdrCapabilities array.
            val types = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) display.mode.supportedHdrTypes else @Suppress("DEPRECATION") caps.supportedHdrTypes
            // The panel counts as HDR-capable exactly when the chosen type array is non-empty.
            add("面板支持 HDR" to if (types.isEmpty()) "否" else "是（${types.size} 种）")
            if (types.isNotEmpty()) {
                add("支持的类型" to types.joinToString(" · ") { hdrTypeName(it) })
            }
            // The luminance targets come from HdrCapabilities on every API level, even when the
            // types come from Display.mode.
            add("期望峰值亮度" to "%.0f cd/m²".format(Locale.US, caps.desiredMaxLuminance))
            add("期望平均亮度" to "%.0f cd/m²".format(Locale.US, caps.desiredMaxAverageLuminance))
            add("期望最低亮度" to "%.4f cd/m²".format(Locale.US, caps.desiredMinLuminance))
        }
    }

    private fun cutoutSection(view: View): Section {
        // A missing insets object and a missing cutout both lead to the same explanatory two-row
        // section.
        val cutout = view.rootWindowInsets?.displayCutout
        if (cutout == null) return Section("挖孔与刘海", Icons.Filled.CropFree, listOf(
            "状态" to "系统没向本窗口报告挖孔",
            "为什么" to "只有窗口声明了铺进挖孔区（windowLayoutInDisplayCutoutMode）才会收到；普通边到边布局拿到的就是 null",
        ))

        return Section("挖孔与刘海", Icons.Filled.CropFree, buildList {
            // Safe insets are raw pixel distances that content must keep from each edge to avoid
            // the cutout.
            add("安全区内缩" to "左 ${cutout.safeInsetLeft} 上 ${cutout.safeInsetTop} 右 ${cutout.safeInsetRight} 下 ${cutout.safeInsetBottom} px")
            val rects = cutout.boundingRects
            if (rects.isEmpty()) {
                add("挖孔" to "无")
            } else {
                // Rectangles are numbered from 1, each shown as width × height at its top-left
                // corner.
                rects.forEachIndexed { i, r ->
                    add("挖孔 ${i + 1}" to "${r.width()} × ${r.height()} @ (${r.left}, ${r.top})")
                }
            }
        })
    }
}
