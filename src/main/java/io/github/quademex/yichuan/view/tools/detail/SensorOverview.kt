/*
 * Turns a list of sensors into a title and label/value rows: counts of wake-up and dynamic
 * sensors, a count for each of three reporting modes, a count of distinct vendor-private types,
 * and a histogram by type name. Every figure comes from the passed list.
 */
package io.github.quademex.yichuan.view.tools.detail

import android.hardware.Sensor
import android.hardware.SensorManager

internal class SensorOverview(
    val title: String,
    val rows: List<Pair<String, String>>,
) {
    companion object {
        /**
         * Each count is independent, so one sensor can appear in the wake-up row and in a
         * reporting-mode row at once. Sensors with any other reporting mode, such as special
         * trigger, fall into none of the three mode rows.
         */
        fun read(manager: SensorManager, all: List<Sensor>): SensorOverview {
            val wakeUp = all.count { it.isWakeUpSensor }
            val oneShot = all.count { it.reportingMode == Sensor.REPORTING_MODE_ONE_SHOT }
            val onChange = all.count { it.reportingMode == Sensor.REPORTING_MODE_ON_CHANGE }
            val continuous = all.count { it.reportingMode == Sensor.REPORTING_MODE_CONTINUOUS }
            val dynamic = all.count { it.isDynamicSensor }

            // 按类型分组，数量多的靠前
            val byType = all.groupBy { typeName(it.type) }
                .entries
                .sortedByDescending { it.value.size }
                .map { "${it.key}×${it.value.size}" }

            // Duplicates are kept here; the row below counts only distinct type values.
            val vendorTypes = all.map { it.type }.filter { it >= Sensor.TYPE_DEVICE_PRIVATE_BASE }

            return SensorOverview(
                title = "概览（共 ${all.size} 个）",
                rows = buildList {
                    add("总数" to "${all.size} 个")
                    add("唤醒型" to "$wakeUp 个（熄屏也在采，最费电）")
                    add("连续上报" to "${continuous} 个")
                    add("变化才报" to "$onChange 个")
                    add("一次性" to "$oneShot 个")
                    add("动态传感器" to "$dynamic 个（插拔才出现）")
                    if (vendorTypes.isNotEmpty()) {
                        add("厂商私有类型" to "${vendorTypes.distinct().size} 种（厂商自定义，名字看不懂属正常）")
                    }
                    // Only the eight largest groups are listed. For example, 11 groups give eight
                    // entries followed by " …共 11 种".
                    add("按类型分布" to (byType.take(8).joinToString(" · ") +
                        if (byType.size > 8) " …共 ${byType.size} 种" else ""))
                },
            )
        }
    }
}
