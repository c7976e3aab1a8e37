package io.github.quademex.yichuan.view.theme

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// 主题页中复用的可组合 lambda 单例。

// TextButton 内容：重看
internal val rewatchLabel: @Composable RowScope.() -> Unit = {
    Text("重看")
}

// 返回导航图标
internal val backIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = "返回",
    )
}
