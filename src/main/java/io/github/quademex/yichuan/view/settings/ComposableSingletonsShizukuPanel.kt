/*
 * Provides three row-scoped text labels in top-level values: recheck, go install, and open
 * Shizuku.
 */
package io.github.quademex.yichuan.view.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@kotlin.jvm.JvmField
val shizukuRecheckLambda: @Composable (RowScope.() -> Unit) = { 
    Text("重新检测")
}

@kotlin.jvm.JvmField
val shizukuInstallLambda: @Composable (RowScope.() -> Unit) = { 
    Text("去安装")
}

@kotlin.jvm.JvmField
val openShizukuLambda: @Composable (RowScope.() -> Unit) = { 
    Text("打开 Shizuku")
}
