/*
 * Builds a one-off battery report from the sticky ACTION_BATTERY_CHANGED intent plus
 * BatteryManager properties. read fetches both, passes them to three row builders for charge,
 * electrical and thermal data, and keeps only sections that got rows. Each row is a label/value
 * pair formatted with Locale.US, so digits and separators don't follow the device locale.
 */
package io.github.quademex.yichuan.view.tools.detail

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Build
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BatteryFull
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.DeviceThermostat
import java.util.Locale
import kotlin.math.abs

/** Fresh battery reading — sticky broadcast, no registration needed. */
internal class BatterySnapshot(val sections: List<Section>) {
    companion object {
        fun read(context: Context): BatterySnapshot {
            val bm = context.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager
                ?: return NullSnapshot
            // Registering a null receiver registers nothing and just returns the last sticky
            // battery intent, or null, in which case NullSnapshot is returned.
            val intent = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
                ?: return NullSnapshot
            // charge always adds at least four rows, so the filter below can only drop the
            // electrical or thermal section.
            val sections = listOf(
                Section("电量", Icons.Filled.BatteryFull, charge(intent)),
                Section("电气", Icons.Filled.Bolt, electrical(intent, bm)),
                Section("温度与循环", Icons.Filled.DeviceThermostat, thermal(intent)),
            ).filter { it.rows.isNotEmpty() }
            return BatterySnapshot(sections)
        }

        private fun charge(i: Intent): List<Pair<String, String>> = buildList {
            val level = i.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
            val scale = i.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
            // Integer percent: level 87 of scale 100 gives 87%, level 45 of scale 50 gives 90%. A
            // missing level (-1) or a zero scale skips the row and so never divides by zero.
            if (level >= 0 && scale > 0) add("电量" to "%d%%".format(Locale.US, 100 * level / scale))
            add("状态" to statusText(i.getIntExtra(BatteryManager.EXTRA_STATUS, -1)))
            // A missing extra defaults to 0, the platform value for running on battery.
            add("充电方式" to plugText(i.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0)))
            add("健康" to healthText(i.getIntExtra(BatteryManager.EXTRA_HEALTH, -1)))
            add("电池技术" to technologyText(i.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY)))
            // Checked first so a missing extra adds no row instead of reading as not present.
            if (i.hasExtra(BatteryManager.EXTRA_PRESENT))
                add("在位" to if (i.getBooleanExtra(BatteryManager.EXTRA_PRESENT, false)) "是" else "否")
        }

        private fun electrical(i: Intent, bm: BatteryManager): List<Pair<String, String>> = buildList {
            val mv = i.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1)
            // Voltage arrives in millivolts: 3850 becomes "3.850 V（3850 mV）".
            if (mv > 0) add("电压" to "%.3f V（%d mV）".format(Locale.US, mv / 1000.0, mv))
            val instant = bm.intOrNull(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW)
            // The property is in microamperes; dividing by 1000 truncates toward zero, so -1234567
            // shows as -1,234 mA.
            if (instant != null) add("电流（瞬时）" to "%,d mA".format(Locale.US, instant / 1000))
            val avg = bm.intOrNull(BatteryManager.BATTERY_PROPERTY_CURRENT_AVERAGE)
            if (avg != null) add("电流（平均）" to "%,d mA".format(Locale.US, avg / 1000))
            if (instant != null && mv > 0) {
                // Microamperes times millivolts over 1e9 gives watts: 1,500,000 µA at 4000 mV is
                // 6.00 W. abs makes charging and discharging currents both give a positive figure.
                val watts = abs(instant.toDouble()) * mv / 1e9
                add("功率" to "%.2f W".format(Locale.US, watts))
            }
            val charge = bm.intOrNull(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER)
            // Charge counter is in µAh; 3,200,000 shows as 3,200 mAh beside the raw value.
            if (charge != null) add("电荷计数" to "%,d mAh（%,d µAh）".format(Locale.US, charge / 1000, charge))
            // getLongProperty returns Long.MIN_VALUE when the property is unsupported; zero or
            // negative readings are also treated as absent. The value is in nanowatt-hours, so
            // 12,000,000,000 shows as 12.00 Wh.
            val energy = bm.getLongProperty(BatteryManager.BATTERY_PROPERTY_ENERGY_COUNTER)
                .takeIf { it != Long.MIN_VALUE && it > 0 }
            if (energy != null) add("剩余能量" to "%.2f Wh".format(Locale.US, energy / 1e9))
        }

        private fun thermal(i: Intent): List<Pair<String, String>> = buildList {
            // Temperature comes in tenths of a degree, so 285 shows as 28.5 °C; Int.MIN_VALUE as
            // the default marks a missing extra.
            val deciC = i.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Int.MIN_VALUE)
            if (deciC != Int.MIN_VALUE) add("电池温度" to "%.1f °C".format(Locale.US, deciC / 10.0))
            // EXTRA_CYCLE_COUNT exists only from API 34; on those releases the row always appears,
            // with a placeholder when the count is -1.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                val cycle = i.getIntExtra(BatteryManager.EXTRA_CYCLE_COUNT, -1)
                add("循环次数" to if (cycle >= 0) "$cycle 次" else "（本机未提供）")
            }
        }
    }
}
