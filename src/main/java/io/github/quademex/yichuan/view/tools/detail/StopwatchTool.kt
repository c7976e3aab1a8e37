/*
 * Renders a stopwatch and a countdown timer that compute their displayed times from
 * SystemClock.elapsedRealtime timestamps instead of adding up ticks. A shared `now` state drives
 * recomposition. A coroutine refreshes it about every 33 ms, and only while either mode runs.
 * Elapsed and remaining values are recomputed from `now` on every composition. The button handlers
 * read the clock directly, so pausing freezes an exact value. A separate effect marks the
 * countdown finished once `now` passes the deadline, and fmtDuration formats every displayed time.
 */
package io.github.quademex.yichuan.view.tools.detail

import android.os.SystemClock
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import io.github.quademex.yichuan.view.tools.FactCard
import io.github.quademex.yichuan.view.tools.FactRow
import java.util.Locale
import kotlinx.coroutines.delay

/** 秒表/倒计时：依据时间戳重算（避免 delay 累计漂移），SystemClock 不受系统时间修改影响。 */
@Composable
fun StopwatchTool() {
    // Only chooses which mode is shown; switching does not stop either timer, so both can run at
    // once.
    var isCountdown by remember { mutableStateOf(false) }

    // ── 正计时 ──
    var segmentStart by remember { mutableLongStateOf(0L) } // 当前运行段起点
    // Milliseconds from finished segments; the live total adds the current segment measured from
    // segmentStart.
    var accumulated by remember { mutableLongStateOf(0L) } // 暂停前已累计毫秒
    var running by remember { mutableStateOf(false) }
    // Each entry is the cumulative total at the moment of the press, so the list is ascending and
    // a split is the difference from the previous entry.
    var laps by remember { mutableStateOf(emptyList<Long>()) } // 累计圈时间

    // ── 倒计时 ──
    var cdDuration by remember { mutableLongStateOf(5 * 60_000L) }
    // Holds the elapsedRealtime at which the countdown reaches zero; it is read only while
    // cdRunning is true.
    var cdDeadline by remember { mutableLongStateOf(0L) }
    // This is the authority for the remaining time whenever the countdown is not running.
    var cdRemain by remember { mutableLongStateOf(5 * 60_000L) } // 暂停时冻结剩余
    var cdRunning by remember { mutableStateOf(false) }
    // Only the completion effect sets this flag; starting, resetting or picking a preset clears
    // it.
    var cdFired by remember { mutableStateOf(false) }

    // 运行期间约每 33ms 刷新一次当前时间以驱动重组
    var now by remember { mutableLongStateOf(SystemClock.elapsedRealtime()) }
    val anyRunning = running || cdRunning
    // The effect is keyed on anyRunning, so when both timers stop the coroutine is cancelled and
    // the loop ends; `now` then keeps its last sample, which no display reads while stopped.
    LaunchedEffect(anyRunning) {
        while (anyRunning) {
            now = SystemClock.elapsedRealtime()
            delay(33)
        }
    }
    // 倒计时到点：在 effect 中提交状态
    val cdDone = cdRunning && now >= cdDeadline
    LaunchedEffect(cdDone) {
        if (cdDone) {
            cdRunning = false
            cdFired = true
            cdRemain = 0L
        }
    }

    // `now` can lag just after starting, for example segmentStart 5000 with now still 4990, so the
    // segment is clamped to 0 instead of going negative.
    val cumulative = accumulated + if (running) (now - segmentStart).coerceAtLeast(0) else 0L
    // For example, a deadline of 65000 with now at 5000 gives 60000, which is displayed as
    // 01:00.00.
    val cdLeft = if (cdRunning) (cdDeadline - now).coerceAtLeast(0) else cdRemain

    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FilterChip(
                selected = !isCountdown,
                onClick = { isCountdown = false },
                label = { Text("正计时") },
            )
            FilterChip(
                selected = isCountdown,
                onClick = { isCountdown = true },
                label = { Text("倒计时") },
            )
        }

        if (!isCountdown) {
            FactCard("秒表", Icons.Filled.Timer) {
                Text(
                    fmtDuration(cumulative),
                    style = MaterialTheme.typography.displayMedium,
                    fontFamily = FontFamily.Monospace,
                )
                Text(
                    if (running) "计时中" else if (cumulative > 0) "已暂停" else "未开始",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Button(
                    onClick = {
                        if (running) {
                            // This reads a fresh clock rather than `now`, so the pause captures
                            // time up to 33 ms newer than the last frame.
                            accumulated += (SystemClock.elapsedRealtime() - segmentStart).coerceAtLeast(0)
                            running = false
                        } else {
                            segmentStart = SystemClock.elapsedRealtime()
                            running = true
                        }
                    },
                ) { Text(if (running) "暂停" else if (cumulative > 0) "继续" else "开始") }
                OutlinedButton(
                    onClick = { if (running) laps = laps + cumulative },
                    enabled = running,
                ) { Text("计次") }
                // Reset clears every stopwatch field and is enabled only once some time has been
                // counted.
                OutlinedButton(
                    onClick = {
                        running = false; segmentStart = 0L; accumulated = 0L; laps = emptyList()
                    },
                    enabled = cumulative > 0,
                ) { Text("重置") }
            }
            if (laps.isNotEmpty()) {
                FactCard("计次（${laps.size}）") {
                    // Laps are listed newest first. For laps [3000, 7500], the second row shows
                    // 00:07.50 with a split of 00:04.50, and the first row's split is measured
                    // from zero.
                    for (i in laps.indices.reversed()) {
                        val t = laps[i]
                        val prev = if (i == 0) 0L else laps[i - 1]
                        FactRow("第 ${i + 1} 次", "${fmtDuration(t)}　单段 ${fmtDuration(t - prev)}")
                    }
                }
            }
        } else {
            FactCard("倒计时", Icons.Filled.Timer) {
                Text(
                    fmtDuration(cdLeft),
                    style = MaterialTheme.typography.displayMedium,
                    fontFamily = FontFamily.Monospace,
                    color = if (cdFired) MaterialTheme.colorScheme.error
                    else MaterialTheme.colorScheme.onSurface,
                )
                Text(
                    when {
                        cdFired -> "时间到"
                        cdRunning -> "倒计时中"
                        // A fired countdown also has cdLeft below cdDuration, so cdFired must be
                        // tested first; among the other states, a pause is recognised only by time
                        // having been used.
                        cdLeft < cdDuration -> "已暂停"
                        else -> "未开始"
                    },
                    style = MaterialTheme.typography.labelSmall,
                    color = if (cdFired) MaterialTheme.colorScheme.error
                    else MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Text(
                "设定时长",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Choosing a preset stops the countdown and loads the full new duration,
                // discarding any progress.
                listOf(1, 3, 5, 10, 15, 30, 60).forEach { min ->
                    FilterChip(
                        selected = cdDuration == min * 60_000L,
                        onClick = {
                            cdRunning = false; cdFired = false
                            cdDuration = min * 60_000L; cdRemain = cdDuration
                        },
                        label = { Text("$min 分") },
                    )
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Button(
                    onClick = {
                        if (cdRunning) {
                            // This freezes the remaining time from a fresh clock reading, clamped
                            // to 0 so it never goes negative.
                            cdRemain = (cdDeadline - SystemClock.elapsedRealtime()).coerceAtLeast(0)
                            cdRunning = false
                        } else {
                            // After the countdown fires, cdRemain is 0, so pressing start again
                            // runs the full duration.
                            if (cdRemain <= 0) cdRemain = cdDuration
                            cdFired = false
                            // The deadline is rebuilt from the remaining time, so time spent
                            // paused is never counted.
                            cdDeadline = SystemClock.elapsedRealtime() + cdRemain
                            cdRunning = true
                        }
                    },
                ) {
                    Text(if (cdRunning) "暂停" else if (cdRemain < cdDuration) "继续" else "开始")
                }
                OutlinedButton(
                    onClick = { cdRunning = false; cdFired = false; cdRemain = cdDuration },
                ) { Text("重置") }
            }
        }

        FactCard("说明") {
            Text(
                "• 根据启动时刻的时间戳重算计时而非反复累加，长时间运行不会产生累计误差\n" +
                    "• 基于 SystemClock，不受系统时间人为修改影响；进程被杀或手机重启将清零\n" +
                    "• 正计时支持按“计次”记录分段时间；倒计时到点会标红提示\n" +
                    "• 计时精度跟随屏幕刷新（约 30fps）",
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/** 毫秒 → mm:ss.cc（<1 小时）或 h:mm:ss.cc */
private fun fmtDuration(ms: Long): String {
    // The value is truncated to centiseconds and negatives become 0. For example, 3723456 ms gives
    // cs 372345, centis 45, totalSec 3723, s 3, m 2 and h 1, which is displayed as "1:02:03.45".
    val cs = ms.coerceAtLeast(0) / 10
    val centis = (cs % 100)
    val totalSec = cs / 100
    val s = totalSec % 60
    val m = (totalSec / 60) % 60
    val h = totalSec / 3600
    // Under an hour, m equals totalSec / 60, so the short form never loses minutes; Locale.US
    // keeps the digits ASCII.
    return if (h > 0) {
        String.format(Locale.US, "%d:%02d:%02d.%02d", h, m, s, centis)
    } else {
        String.format(Locale.US, "%02d:%02d.%02d", m, s, centis)
    }
}
