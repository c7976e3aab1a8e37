package io.github.quademex.yichuan.view.tools.detail

import android.hardware.SensorManager
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * One sensor's live feed.
 *
 * `values` and friends are `@Volatile` so readers on other threads see the freshest
 * snapshot, but they are NOT Compose state, so mutating them by themselves does not
 * trigger recompositions. [frame] and [textTick] are the Compose-observed counters.
 */
class SensorFeed(val type: Int) {
    /**
     * Empty until the first event arrives, so readers must check the size before indexing.
     */
    @Volatile var values: FloatArray = FloatArray(0)
    /** NO_CONTACT until the first accuracy callback, which [accuracyName] shows as not reported yet. */
    @Volatile var accuracy: Int = SensorManager.SENSOR_STATUS_NO_CONTACT
    /**
     * Zero means no event has arrived yet, for both hasData and stalenessMs; once set, a
     * 1_500_000_000 ns gap to nowNanos reports 1500 ms.
     */
    @Volatile var lastEventNanos: Long = 0L
    @Volatile var count: Long = 0L

    /** Compose-observed frame counter; -1 until the first frame. */
    var frame by mutableLongStateOf(-1L)
    var textTick by mutableLongStateOf(0L)
    var name by mutableStateOf<String?>(null)
    var started by mutableStateOf(false)

    val hasData: Boolean get() = lastEventNanos != 0L

    /** Age of the freshest event in milliseconds, or -1 if none received yet. */
    fun stalenessMs(nowNanos: Long): Long =
        if (lastEventNanos == 0L) -1L else (nowNanos - lastEventNanos) / 1_000_000L
}
