/*
 * Shows a live battery-information screen built from snapshots that BatterySnapshot.read produces.
 * Those snapshots are kept in Compose state, which starts empty, is filled once on entry and is
 * refilled on every ACTION_BATTERY_CHANGED broadcast. Each snapshot section becomes a card of
 * label/value rows. The internal helpers turn raw BatteryManager codes, plug bitmasks and
 * technology strings into Chinese display text.
 */
package io.github.quademex.yichuan.view.tools.detail

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import io.github.quademex.yichuan.view.tools.FactCard
import io.github.quademex.yichuan.view.tools.FactRow

@Composable
fun BatteryInfoTool() {
    val context = LocalContext.current
    // The state is keyed on context, so a new context tears down the old receiver and starts over
    // from NullSnapshot.
    val snapshot by produceState(NullSnapshot, context) {
        // This first read lets values appear without waiting for the first broadcast.
        value = BatterySnapshot.read(context)
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context?, i: Intent?) {
                // The intent is ignored, and each broadcast simply triggers a full re-read through
                // the captured context.
                value = BatterySnapshot.read(context)
            }
        }
        val filter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33, registering a receiver needs an export flag; NOT_EXPORTED keeps the
            // receiver private to this app.
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            context.registerReceiver(receiver, filter)
        }
        // This runs when the composable leaves composition or the key changes; skipping it would
        // leak the registered receiver.
        awaitDispose { context.unregisterReceiver(receiver) }
    }
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        snapshot.sections.forEach { section: Section ->
            FactCard(title = section.title, icon = section.icon) {
                section.rows.forEachIndexed { idx: Int, row: Pair<String, String> ->
                    if (idx > 0) HorizontalDivider()
                    val (label, value) = row
                    FactRow(label, value)
                }
            }
        }
        Text(
            "全部零权限，数据在页面打开期间随系统广播实时更新。\n" +
                "「循环次数」是 API 34+ 才有的字段，低版本系统不会显示这一行。",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

/**
 * With an empty section list, no cards render until the first read fills the state.
 */
internal val NullSnapshot = BatterySnapshot(emptyList())

// ════════════════════════════════════════════════════════════════════════
//  格式化
// ════════════════════════════════════════════════════════════════════════

internal fun BatteryManager.intOrNull(prop: Int): Int? =
    getIntProperty(prop).takeIf { it != Int.MIN_VALUE }

/**
 * Any code outside the five known statuses is shown raw rather than hidden.
 */
internal fun statusText(s: Int): String = when (s) {
    BatteryManager.BATTERY_STATUS_CHARGING -> "充电中"
    BatteryManager.BATTERY_STATUS_DISCHARGING -> "放电中"
    BatteryManager.BATTERY_STATUS_FULL -> "已充满"
    BatteryManager.BATTERY_STATUS_NOT_CHARGING -> "已插电但未充电"
    BatteryManager.BATTERY_STATUS_UNKNOWN -> "（系统未提供）"
    else -> "（未知状态码 $s）"
}

/** plug flags 是非互斥的 bitmask，逐位列出命中的来源；有任一命中时附加说明多报属正常。 */
internal fun plugText(p: Int): String = buildString {
    if (p and BatteryManager.BATTERY_PLUGGED_AC != 0) append("AC ")
    if (p and BatteryManager.BATTERY_PLUGGED_USB != 0) append("USB ")
    if (p and BatteryManager.BATTERY_PLUGGED_WIRELESS != 0) append("无线 ")
    if (p and BatteryManager.BATTERY_PLUGGED_DOCK != 0) append("底座 ")
    // Only matching flags append text, so emptiness means no flag hit; with AC and USB both set,
    // the result is "AC USB " followed by the note.
    if (isEmpty()) append("未插电")
    else append("（同时命中多个是正常的，厂商会多报）")
}

internal fun healthText(h: Int): String = when (h) {
    BatteryManager.BATTERY_HEALTH_GOOD -> "良好"
    BatteryManager.BATTERY_HEALTH_OVERHEAT -> "过热"
    BatteryManager.BATTERY_HEALTH_DEAD -> "已失效"
    BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE -> "过压"
    BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE -> "未指明故障"
    BatteryManager.BATTERY_HEALTH_COLD -> "过冷"
    BatteryManager.BATTERY_HEALTH_UNKNOWN -> "（系统未提供）"
    else -> "（未知状态码 $h）"
}

/**
 * Technology 字段可能是厂商内部枚举数字。这里：
 *   - 空 / unknown → 显式缺失
 *   - 纯数字 → 显示该数字，并标注「厂商内部枚举，不是标准技术名」
 *   - 其他 → 直接显示字符串
 */
internal fun technologyText(raw: String?): String {
    val t = raw?.trim().orEmpty()
    // The match is case-insensitive, so "Unknown" counts as missing, and null becomes empty
    // through orEmpty.
    if (t.isEmpty() || t.equals("unknown", true)) return "（系统未提供）"
    // For example, " 42 " trims to "42" and is labelled as a number, while "Li-ion" is returned
    // unchanged.
    return if (t.toIntOrNull() != null) {
        "数字 $t（厂商内部枚举，不是标准技术名）"
    } else {
        t
    }
}
