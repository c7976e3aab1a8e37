/*
 * Provides fixed composable content for a color picker: a copy-HEX button label and four fact rows
 * about zero-permission image access, the pixel cap and in-memory handling.
 */
package io.github.quademex.yichuan.view.tools.detail

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import io.github.quademex.yichuan.view.tools.FactRow

internal val copyHexButtonLabel: @Composable RowScope.() -> Unit
    @Composable get() = { Text("复制 HEX") }

internal val permissionFactRows: @Composable () -> Unit
    /**
     * 2048 is handed to fmt with a %d pattern for the long-edge cap row.
     */
    @Composable get() = { FactRow("权限", "零权限。系统文件选择器只交出你选中的那一张图的读权限"); FactRow("为什么不用相册权限", "READ_MEDIA_IMAGES 能读整个相册，而这里只需要一张图"); FactRow("长边上限", fmt("%d px。再大就要按 ARGB_8888 吃满堆，而手机屏幕根本用不到那么多像素", 2048)); FactRow("不落盘", "取到的图只在内存里，转屏或进程被杀要重选") }
