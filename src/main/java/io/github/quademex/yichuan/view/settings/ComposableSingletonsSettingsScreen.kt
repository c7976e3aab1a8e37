/*
 * Holds three prebuilt composables: a column of advanced settings panels, a back-arrow icon, and a
 * row-scoped label for opening in a file manager.
 */
package io.github.quademex.yichuan.view.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The panels stack top to bottom in call order, so reordering these calls reorders the column.
 */
@kotlin.jvm.JvmField
val advancedPanelsLambda: @Composable (ColumnScope.() -> Unit) = { 
    ShizukuPanel()
    RootPanel()
    ParseEndpointCard()
    PlaybackPanel()
}

@kotlin.jvm.JvmField
val settingsBackIconLambda: @Composable (() -> Unit) = { 
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
}

@kotlin.jvm.JvmField
val openInFileManagerLambda: @Composable (RowScope.() -> Unit) = { 
    Text("在文件管理器里打开")
}
