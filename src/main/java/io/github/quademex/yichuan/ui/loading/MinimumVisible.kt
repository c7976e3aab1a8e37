/*
 * Keeps a loading flag true for a minimum span: an effect keyed on the flag notes when it rose,
 * and once it falls, waits out the rest of the span before clearing a held state that is ORed into
 * the result.
 */
package io.github.quademex.yichuan.ui.loading

import android.os.SystemClock
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import io.github.quademex.yichuan.ui.theme.YichuanMotion
import kotlinx.coroutines.delay

/**
 * Keeps [active] composed for at least [minMillis] once it turns true.
 */
@Composable
fun rememberMinimumVisible(active: Boolean, minMillis: Long = YichuanMotion.LoadingMinimumVisibleMillis.toLong()): Boolean {
    var held by remember { mutableStateOf(false) }
    var shownAt by remember { mutableLongStateOf(0L) }
    // A new value of active cancels any pending delay, so a flag that turns back on keeps held
    // true.
    LaunchedEffect(active) {
        if (active) {
            shownAt = SystemClock.elapsedRealtime()
            held = true
        } else if (held) {
            // Example: the flag rose at 1000 ms and fell at 1150 ms, with minMillis of 400, so
            // remaining is 250 ms.
            val remaining = minMillis - (SystemClock.elapsedRealtime() - shownAt)
            if (remaining > 0) delay(remaining)
            held = false
        }
    }
    return active || held
}
