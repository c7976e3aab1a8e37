/*
 * Holds three prebuilt composables for the history page: a back-arrow icon, plus row-scoped
 * refresh and retry labels for slots that take RowScope content.
 */
package io.github.quademex.yichuan.view.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The 返回 content description gives screen readers a "back" label, and the auto-mirrored arrow
 * flips in right-to-left layouts.
 */
@kotlin.jvm.JvmField
val historyBackIconLambda: @Composable (() -> Unit) = { 
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
}

@kotlin.jvm.JvmField
val historyRefreshLambda: @Composable (RowScope.() -> Unit) = { 
    Text("刷新")
}

@kotlin.jvm.JvmField
val historyRetryLambda: @Composable (RowScope.() -> Unit) = { 
    Text("重试")
}
