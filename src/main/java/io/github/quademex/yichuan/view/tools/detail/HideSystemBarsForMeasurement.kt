/*
 * Hides the status and navigation bars while the calling composable stays in composition. The
 * DisposableEffect is keyed on Unit, so it hides the bars once on entry and shows them again on
 * disposal.
 */
package io.github.quademex.yichuan.view.tools.detail

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

/**
 * 进入测量类界面时隐藏系统栏（状态栏与导航栏），离开时还原。
 *
 * window 取自 LocalView 的父级 [DialogWindowProvider]；拿不到 window 时什么也不做。
 * 隐藏后可从屏幕边缘滑动临时唤出系统栏。
 */
@Composable
fun HideSystemBarsForMeasurement() {
    val view = LocalView.current
    DisposableEffect(Unit) {
        val window = (view.parent as? DialogWindowProvider)?.window
            ?: return@DisposableEffect onDispose { }
        // The controller is built from the dialog window and this view, so hide and show act on
        // the dialog window's bars.
        val controller = WindowCompat.getInsetsController(window, view)
        controller.hide(WindowInsetsCompat.Type.systemBars())
        controller.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        onDispose { controller.show(WindowInsetsCompat.Type.systemBars()) }
    }
}
