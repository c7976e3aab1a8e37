package io.github.quademex.yichuan.view.settings

import androidx.compose.runtime.DisposableEffectResult

/** Nothing to clean up. */
class OnDisposeNoOp : DisposableEffectResult { override fun dispose() {} }
