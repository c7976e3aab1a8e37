package io.github.quademex.yichuan.view.home

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * Shared icon lambdas of the track player page.
 */
internal object ComposableSingletonsTrackPlayerPage {
    /**
     * Each icon is the whole content of its lambda, so each carries its own content description.
     */
    val backIcon: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "返回",
        )
    }

    val previousIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.SkipPrevious,
            contentDescription = "上一首",
        )
    }

    val nextIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.SkipNext,
            contentDescription = "下一首",
        )
    }
}
