/*
 * Provides one reusable row-scoped composable, held in a top-level value, that shows the refresh
 * label 刷新.
 */
package io.github.quademex.yichuan.view.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@kotlin.jvm.JvmField
val playbackRefreshLambda: @Composable (RowScope.() -> Unit) = { 
    Text("刷新")
}
