/*
 * One pointer's trail: sampled points with 512 slots preallocated, the last position, current and
 * peak pressure, size, touch major and tool type.
 */
package io.github.quademex.yichuan.view.tools.detail

import android.view.MotionEvent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color

/** 每根手指的「遗迹」 */
internal class Trail(val id: Long, val color: Color) {
    val points = ArrayList<Offset>(512)
    var last: Offset = Offset.Zero
    var pressure = 0f
    var peakPressure = 0f
    var size = 0f
    var touchMajor = 0f
    var toolType = MotionEvent.TOOL_TYPE_FINGER
    var sampleCount = 0
}
