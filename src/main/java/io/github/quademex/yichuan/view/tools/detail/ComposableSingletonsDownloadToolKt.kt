@file:Suppress("ktlint", "detekt")

package io.github.quademex.yichuan.view.tools.detail

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared, capture-free content lambdas for the download tool's input hint and buttons.
 @Suppress("unused", "UndocumentedPublicClass", "UndocumentedPublicFunction") internal object ComposableSingletonsDownloadToolKt {
val `lambda$2120548515`: @Composable() (() -> Unit) = {
        Text("http:// 或 https:// 开头的下载地址")
    }
/**
 * The RowScope receiver matches the Material3 Button content slot, so these labels go straight
 * into buttons.
 */
val `lambda$1059037699`: @Composable() (RowScope.() -> Unit) = {
        Text("读剪贴板")
    }
val `lambda$170527222`: @Composable() (RowScope.() -> Unit) = {
        Text("开始下载")
    }
val `lambda$1592138399`: @Composable() (RowScope.() -> Unit) = {
        Text("清掉已结束的任务")
    }
val `lambda$851924352`: @Composable() (RowScope.() -> Unit) = {
        Text("暂停")
    }
val `lambda$-538473993`: @Composable() (RowScope.() -> Unit) = {
        Text("继续")
    }
val `lambda$687191800`: @Composable() (RowScope.() -> Unit) = {
        Text("重试")
    }
val `lambda$-225848283`: @Composable() (RowScope.() -> Unit) = {
        Text("删除")
    }
}
