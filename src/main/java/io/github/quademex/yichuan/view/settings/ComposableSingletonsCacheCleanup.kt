/*
 * Defines shared composable text labels for the cache-cleanup screen. Each label is a single
 * top-level lambda, so call sites reuse the same instance instead of building a new one.
 */
package io.github.quademex.yichuan.view.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val resetStatsLambda: @Composable RowScope.() -> Unit = { Text("重新统计") }

internal val openLambda: @Composable RowScope.() -> Unit = {
    Text("打开")
}

/**
 * Unlike the RowScope labels, this one takes no receiver. It fits slots typed as plain composables
 * rather than row-based content such as a button's.
 */
internal val deleteConvertedLambda: @Composable () -> Unit = {
    Text("删除转换产物")
}

internal val cancelLambda: @Composable RowScope.() -> Unit = {
    Text("取消")
}

internal val convertLambda: @Composable () -> Unit = {
    Text("转换产物")
}

internal val closeLambda: @Composable RowScope.() -> Unit = {
    Text("关闭")
}

internal val viewInFileManagerLambda: @Composable RowScope.() -> Unit = {
    Text("在文件管理器里查看")
}

internal val clearLambda: @Composable RowScope.() -> Unit = {
    Text("清除")
}
