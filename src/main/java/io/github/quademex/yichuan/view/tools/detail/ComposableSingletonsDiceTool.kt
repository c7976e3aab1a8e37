/*
 * Holds the dice tool's clear-button text, usable in a RowScope button slot.
 */
package io.github.quademex.yichuan.view.tools.detail

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val clearButtonLabel: @Composable RowScope.() -> Unit
    @Composable get() = { Text("清零") }
