/*
 * Volatile fields and an atomic counter let readings be written on one thread and read on another;
 * reset restores empty values, accuracy -1 and count 0.
 */
package io.github.quademex.yichuan.view.tools.detail

import java.util.concurrent.atomic.AtomicInteger

/**
 * 一个传感器的最新读数：[values]/[accuracy] 为最近一次 event 的副本，
 * [count] 为回调次数计数。
 */
internal class Live {
    @Volatile var values = FloatArray(0)
    @Volatile var accuracy = -1
    val count = AtomicInteger(0)
    /** 复位到初始态。 */
    fun reset() {
        values = FloatArray(0)
        accuracy = -1
        count.set(0)
    }
}
