/*
 * Provides one row-scoped composable, kept in a top-level value, whose label asks to check for
 * root permission.
 */
package io.github.quademex.yichuan.view.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@kotlin.jvm.JvmField
val checkRootLambda: @Composable (RowScope.() -> Unit) = { 
    Text("检测 root 权限")
}
