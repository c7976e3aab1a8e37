package io.github.quademex.yichuan.view.home

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * Shared icon lambdas of the track player page; the getters keep the JVM names the callers use.
 */
internal object `ComposableSingletons$TrackPlayerPageKt` {
    /**
     * Each icon is the whole content of its lambda, so each carries its own content description.
     */
    private val lambda125172697: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "返回",
        )
    }

    private val `lambda-1549091198`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.SkipPrevious,
            contentDescription = "上一首",
        )
    }

    private val `lambda-851123318`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.SkipNext,
            contentDescription = "下一首",
        )
    }

    @get:JvmName("getLambda\$125172697\$app")
    val lambda125172697App: @Composable () -> Unit
        get() = lambda125172697

    /**
     * The underscore in the JVM name stands for the minus sign in the private name. Callers bind
     * to this exact string.
     */
    @get:JvmName("getLambda\$_1549091198\$app")
    val lambda1549091198App: @Composable () -> Unit
        get() = `lambda-1549091198`

    @get:JvmName("getLambda\$_851123318\$app")
    val lambda851123318App: @Composable () -> Unit
        get() = `lambda-851123318`
}
