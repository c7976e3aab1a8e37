package io.github.quademex.yichuan.view.settings

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** Removes the lifecycle observer when the composable leaves the composition. */
class OnDisposeObserver(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    /**
     * Needs the same observer instance that was added; removing any other leaves the original
     * registered.
     */
    override fun dispose() = lifecycleOwner.lifecycle.removeObserver(observer)
}
