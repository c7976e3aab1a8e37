/*
 * Provides one shared composable that draws the back-arrow icon.
 */
@file:Suppress(
    "ktlint:standard:property-naming",
    "ktlint:standard:package-name",
)

package io.github.quademex.yichuan.view.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * Auto-mirroring flips the arrow in right-to-left layouts, and the content description gives
 * screen readers a label for it.
 */
internal val backIconLambda: @Composable () -> Unit = {
    Icon(
        Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = "返回"
    )
}
