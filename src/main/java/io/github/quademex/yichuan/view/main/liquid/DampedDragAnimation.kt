/*
 * Tracks a horizontal drag value clamped to valueRange and publishes it through a Compose float
 * state that follows an Animatable. A gesture calls press first to clear old velocity samples,
 * then updateValue for each move, then release. On release the value either springs to a settle
 * target or flings with exponential decay. Each drag, animation or snap cancels the previous
 * animJob. The top-level helpers turn a pointer x into a fractional item value and round that
 * value to an index.
 */
package io.github.quademex.yichuan.view.main.liquid

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.exponentialDecay
import androidx.compose.animation.core.spring
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.util.VelocityTracker
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.ranges.ClosedFloatingPointRange
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class DampedDragAnimation(
    private val scope: CoroutineScope,
    initialValue: Float = 0f,
    internal val valueRange: ClosedFloatingPointRange<Float> = 0f..1f,
) {
    companion object {
        /** 按下临界阻尼（无过冲），用户当前位置。 */
        val positionSpec = spring<Float>(
            dampingRatio = 1f,
            stiffness = 1000f,
            visibilityThreshold = 0.001f,
        )

        /** 点击吸附欠阻尼（略 q超），像真布丁松手 q晃一下就对准。 */
        val selectionSpec = spring<Float>(
            dampingRatio = 0.6f,
            stiffness = 250f,
            visibilityThreshold = 0.001f,
        )

        /**
         * This is compared with the tracker's velocity, which is measured in value units per
         * second because updateValue records clamped values rather than pixels.
         */
        const val MinFlingVelocity = 0.35f
        const val PressScale = 1.06f

        const val SelectedScale = 1.1f

        val pressHighlightSpec = spring<Float>(
            dampingRatio = 0.7f,
            stiffness = 250f,
            visibilityThreshold = 0.001f,
        )
    }

    private val tracker = VelocityTracker()
    internal val decay = exponentialDecay<Float>()
    internal val anim = Animatable(initialValue.coerceIn(valueRange))
    private var animJob: Job? = null

    /**
     * Kept apart from anim so that value changes at once during a drag, while anim.snapTo only
     * catches up when its launched coroutine runs.
     */
    private val valueState = mutableFloatStateOf(initialValue.coerceIn(valueRange))
    val value: Float get() = valueState.floatValue

    val velocity: Float get() = tracker.calculateVelocity().x

    private val isRunningState = mutableStateOf(false)
    val isRunning: Boolean get() = isRunningState.value

    fun press() {
        tracker.resetTracking()
    }

    fun updateVelocity(index: Float, eventTimeMillis: Long) {
        tracker.addPosition(eventTimeMillis, Offset(index, 0f))
    }

    fun updateValue(index: Float, eventTimeMillis: Long) {
        val clamped = index.coerceIn(valueRange)
        animJob?.cancel()
        valueState.floatValue = clamped
        scope.launch { anim.snapTo(clamped) }
        updateVelocity(clamped, eventTimeMillis)
    }

    fun release(settle: Float? = null) {
        // Velocity is read before the job is cancelled and relaunched, so it reflects every sample
        // recorded up to the release.
        val velocity = tracker.calculateVelocity().x
        animJob?.cancel()
        animJob = scope.launch {
            runBox {
                if (settle != null) {
                    anim.animateTo(settle.coerceIn(valueRange), positionSpec, velocity) {
                        valueState.floatValue = this.value
                    }
                } else if (abs(velocity) > MinFlingVelocity) {
                    anim.animateDecay(velocity, decay) {
                        // Only the published value is clamped: with range 0..1, anim may decay to
                        // 1.4 while value shows 1.
                        valueState.floatValue = this.value.coerceIn(valueRange)
                    }
                }
            }
        }
    }

    fun animateToValue(target: Float, initialVelocity: Float = 0f) {
        animJob?.cancel()
        animJob = scope.launch {
            runBox {
                anim.animateTo(target.coerceIn(valueRange), positionSpec, initialVelocity) {
                    valueState.floatValue = this.value
                }
            }
        }
    }

    /**
     * The finally block clears isRunning even when the job is cancelled.
     */
    private suspend fun runBox(block: suspend () -> Unit) {
        isRunningState.value = true
        try {
            block()
        } finally {
            isRunningState.value = false
        }
    }

    fun snapTo(target: Float) {
        animJob?.cancel()
        val clamped = target.coerceIn(valueRange)
        valueState.floatValue = clamped
        scope.launch { anim.snapTo(clamped) }
    }
}

/**
 * For example, barWidthPx 300 with 3 items gives segments of 100. Then x=150 gives (150−50)/100 =
 * 1.0, and x=0 gives −0.5, which is clamped to 0.
 */
fun pointerXToItemValue(barWidthPx: Float, itemCount: Int, xPx: Float): Float {
    if (itemCount <= 1 || barWidthPx <= 0f) return 0f
    val segmentWidth = barWidthPx / itemCount
    val raw = (xPx - segmentWidth / 2f) / segmentWidth
    return raw.coerceIn(0f, (itemCount - 1).toFloat())
}

/**
 * With roundToInt, 1.5 gives 2. An itemCount of 0 or 1 always yields index 0.
 */
fun Float.nearestIndex(itemCount: Int): Int =
    roundToInt().coerceIn(0, (itemCount - 1).coerceAtLeast(0))
