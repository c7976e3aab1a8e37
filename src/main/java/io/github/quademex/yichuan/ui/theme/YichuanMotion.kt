/*
 * Holds motion tuning constants and stateless functions for fling physics and overscroll stretch.
 * flingDecayRate picks a per-second decay rate from the current speed band, and decayedVelocity
 * applies that rate exponentially over one time step. dampVerticalVelocity softens and caps a
 * starting vertical fling velocity. resistedDistance folds each drag delta into a bounded stretch
 * offset. No state is kept here, so callers carry velocity and distance from one call to the next.
 */
package io.github.quademex.yichuan.ui.theme

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.Easing
import kotlin.math.abs
import kotlin.math.exp
import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn

/**
 * 集中调参的动效常量与惯性滑动、拉伸阻尼计算。
 */
internal object YichuanMotion {
    const val ExpandChevronRotationMillis = 200
    const val CollapsibleHeaderSettleDurationMillis = 220

    /** 骨架屏最短露出时长 1.2s，防闪烁 */
    const val LoadingMinimumVisibleMillis = 1200

    /**
     * The mid band (360–1800 dp/s) decays more slowly than the low band (260–360 dp/s), so
     * mid-speed flings coast the longest.
     */
    const val MidFlingDecayRatePerSecond = 0.95f

    const val LowFlingDecayRatePerSecond = 2f
    const val FastFlingDecayRatePerSecond = 2.6f
    const val CalmFlingStartVelocityDpPerSecond = 260f
    const val LowMidFlingVelocityDpPerSecond = 360f
    const val FastFlingVelocityDpPerSecond = 1800f

    const val VerticalFlingDampingStartDpPerSecond = 850f
    const val VerticalFlingVelocityScale = 0.6f

    const val MaxVerticalFlingVelocityDpPerSecond = 3200f
    const val CalmFlingStopVelocityDpPerSecond = 32f
    /**
     * About 1/30 s, one frame at 30 fps.
     */
    const val MaxFlingFrameSeconds = 0.0333333f

    /** 按速度区间返回每秒衰减率；低于起步速度时不衰减。 */
    fun flingDecayRate(velocityDpPerSecond: Float): Float {
        val speed = abs(velocityDpPerSecond)
        return when {
            // A rate of 0 makes decayedVelocity return the velocity unchanged, since exp(0) = 1.
            // For example, 300 dp/s falls in the low band and gets 2.
            speed < CalmFlingStartVelocityDpPerSecond -> 0f
            speed < LowMidFlingVelocityDpPerSecond -> LowFlingDecayRatePerSecond
            speed < FastFlingVelocityDpPerSecond -> MidFlingDecayRatePerSecond
            else -> FastFlingDecayRatePerSecond
        }
    }

    fun decayedVelocity(velocity: Float, decayRate: Float, dtSeconds: Float): Float {
        // Exponential decay: 1000 dp/s at rate 0.95 over 0.0333 s gives exp(-0.0317) ≈ 0.969, so
        // about 969 dp/s.
        return velocity * exp(-decayRate * dtSeconds)
    }

    /** 超过阈值的部分按比例缩小，并限制在最大速度以内，保留方向。 */
    fun dampVerticalVelocity(velocityDpPerSecond: Float): Float {
        val speed = abs(velocityDpPerSecond)
        if (speed <= VerticalFlingDampingStartDpPerSecond) return velocityDpPerSecond
        // Only the excess over 850 is scaled: 2000 becomes 850 + 1150 × 0.6 = 1540. The 3200 cap
        // applies once the input reaches about 4767.
        val damped = VerticalFlingDampingStartDpPerSecond +
            (speed - VerticalFlingDampingStartDpPerSecond) * VerticalFlingVelocityScale

        val capped = damped.coerceAtMost(MaxVerticalFlingVelocityDpPerSecond)
        return if (velocityDpPerSecond < 0f) -capped else capped
    }

    /** Drags back toward rest move freely; drags away are damped more strongly as the distance nears the max. */
    internal const val StretchDragResistance = 0.22f

    const val StretchResistFloor = 0.08f

    /** 最大拉伸距离 ±72dp。 */
    internal const val StretchMaxDistanceDp = 72f

    const val StretchScaleFraction = 0.028f

    const val StretchTranslationFraction = 0.14f

    /**
     * A drag toward rest (distance and dy of opposite sign) moves the full dy. Any other drag,
     * including one starting from distance 0, is resisted. Both results are clamped to
     * ±maxDistancePx.
     */
    fun resistedDistance(distance: Float, dy: Float, maxDistancePx: Float): Float =
        if (distance != 0f && distance * dy < 0f) {
            (distance + dy).coerceIn(-maxDistancePx, maxDistancePx)
        } else {
            // Example: distance 36, max 72, dy 10 gives 10 × 0.22 × 0.5 = 1.1, so 37.1. Near the
            // edge the factor bottoms out at 0.08.
            val resist = dy * StretchDragResistance *
                (1f - abs(distance) / maxDistancePx).coerceIn(StretchResistFloor, 1f)
            (distance + resist).coerceIn(-maxDistancePx, maxDistancePx)
        }

    const val ShimmerCycleDurationMillis = 2020

    const val ShimmerSweepDurationMillis = 1500
    /**
     * 2020 − 1500 = 520 ms of pause. ShimmerSweepFraction equals 1500 / 2020.
     */
    const val ShimmerPauseDurationMillis = ShimmerCycleDurationMillis - ShimmerSweepDurationMillis

    /** 进度条动画时长 120ms */
    const val ProgressSettleDurationMillis = 120

    /** 光带扫过时长占整个周期的比例。 */
    internal const val ShimmerSweepFraction = 0.742574f

    const val ReorderAccelerationLimitMs = 1500L

    /** 拖动排序的 spring 刚度。 */
    const val ReorderSpringStiffness = 400f

    val ReorderAccelEasing: Easing = CubicBezierEasing(0.22f, 1f, 0.36f, 1f)
    val ReorderDecelEasing: Easing = CubicBezierEasing(0.5f, 1f, 0.89f, 1f)

    /** 空闲时频谱绘制的帧间隔（纳秒）。 */
    const val AudioSpectrumIdleFrameIntervalNs = 33_000_000L

    /** 频谱点数。 */
    const val AudioSpectrumPointCount = 56

    /** 频谱淡入时长（秒）。 */
    const val AudioSpectrumFadeInSeconds = 0.22f

    /** 频谱淡出时长（秒）。 */
    const val AudioSpectrumFadeOutSeconds = 0.34f

    const val AlbumCarouselPageHeightDp = 220

    val NavTransitionNames: List<String> = listOf(
        "NONE",
        "FADE",
        "FADE_THROUGH",
        "SLIDE_FADE",
        "SLIDE_HORIZONTAL",
        "SLIDE_VERTICAL",
        "SLIDE_SCALE",
        "SCALE",
        "SCALE_FADE",
        "DEPTH",
        "PARALLAX",
        "FLIP",
        "BOUNCE",
        "ELASTIC",
        "DRAWER",
        "IOS_STYLE",
        "SHARED_AXIS_X",
        "SHARED_AXIS_Y",
        "SHARED_AXIS_Z",
    )

    /**
     * Each entry is also present in NavTransitionNames.
     */
    val NavTransitionsNeedingHandTuning: Set<String> = setOf(
        "BOUNCE",
        "ELASTIC",
        "DEPTH",
        "FLIP",
        "PARALLAX",
        "IOS_STYLE",
    )
}
