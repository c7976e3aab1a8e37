/*
 * Supplies fixed composable content for the download tool: a placeholder for the address field and
 * a text label for each button. Each lambda is a property of a singleton object, so every read
 * returns the same instance. The labels take a RowScope receiver to fit Material 3 button content
 * slots.
 */
@file:Suppress("ktlint", "detekt")

package io.github.quademex.yichuan.view.tools.detail

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared, capture-free content lambdas for the download tool's input hint and buttons.
 @Suppress("unused", "UndocumentedPublicClass", "UndocumentedPublicFunction") internal object ComposableSingletonsDownloadTool {
/**
 * Plain () -> Unit with no RowScope receiver, the shape of a text field placeholder slot.
 */
val urlPlaceholder: @Composable() (() -> Unit) = {
        Text("http:// 或 https:// 开头的下载地址")
    }
val pasteLabel: @Composable() (RowScope.() -> Unit) = {
        Text("读剪贴板")
    }
val startLabel: @Composable() (RowScope.() -> Unit) = {
        Text("开始下载")
    }
val clearFinishedLabel: @Composable() (RowScope.() -> Unit) = {
        Text("清掉已结束的任务")
    }
val pauseLabel: @Composable() (RowScope.() -> Unit) = {
        Text("暂停")
    }
val resumeLabel: @Composable() (RowScope.() -> Unit) = {
        Text("继续")
    }
val retryLabel: @Composable() (RowScope.() -> Unit) = {
        Text("重试")
    }
val deleteLabel: @Composable() (RowScope.() -> Unit) = {
        Text("删除")
    }
}
