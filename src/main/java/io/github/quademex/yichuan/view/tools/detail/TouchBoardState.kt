/*
 * Tracks live touch trails keyed by pointer id: open gives each new trail the next palette color
 * and raises maxConcurrent to the peak active count, and close moves a trail into done, evicting
 * the oldest past 40. noteEvent keeps up to 8192 timestamps for ratePerSecond, and clear resets
 * everything except the color cursor.
 */
package io.github.quademex.yichuan.view.tools.detail

internal class TouchBoardState {
    val active = linkedMapOf<Long, Trail>()
    val done = arrayListOf<Trail>()         // 抬起的线，最多留最近 40 根
    private var colorCursor = 0
    var maxConcurrent = 0
    var sampleCount = 0L
    var eventCount = 0L
    private val recentNanos = ArrayDeque<Long>()

    fun open(id: Long): Trail {
        val t = Trail(id, TrailPalette[colorCursor % TrailPalette.size])
        colorCursor++
        active[id] = t
        if (active.size > maxConcurrent) maxConcurrent = active.size
        return t
    }

    fun close(id: Long) {
        active.remove(id)?.let {
            done.add(it)
            while (done.size > 40) done.removeAt(0)
        }
    }

    fun clear() {
        active.clear(); done.clear()
        maxConcurrent = 0; sampleCount = 0; eventCount = 0
        recentNanos.clear()
    }

    fun noteEvent(nowNanos: Long) {
        eventCount++
        recentNanos.addLast(nowNanos)
        while (recentNanos.size > 8192) recentNanos.removeFirst()
    }

    /** 最近 1 秒的事件数 */
    fun ratePerSecond(nowNanos: Long): Float {
        // An event exactly 1 s old still counts, and the rate can never exceed 8192 because that
        // is the most timestamps kept.
        while (recentNanos.isNotEmpty() && nowNanos - recentNanos.first() > 1_000_000_000L)
            recentNanos.removeFirst()
        return recentNanos.size.toFloat()
    }

}
