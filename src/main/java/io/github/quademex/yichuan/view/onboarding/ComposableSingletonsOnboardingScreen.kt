/*
 * Keeps the onboarding close icon as one shared composable lambda held by an object, so every
 * caller reuses the same instance. Its tint is read from the theme each time it is invoked.
 */
package io.github.quademex.yichuan.view.onboarding

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

object ComposableSingletonsOnboardingScreen {
    /**
     * 引导页关闭按钮的图标。
     */
    internal val closeIconLambda: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Close,
            contentDescription = "关闭引导",
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
