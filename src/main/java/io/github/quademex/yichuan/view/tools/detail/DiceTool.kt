/*
 * A Compose screen that flips a coin or rolls a D4 to D20 using SecureRandom, shows the latest
 * result and keeps a running tally per face. Four remembered state values (face count, last
 * result, per-face counts, roll total) are changed in only three places: roll(), the type chips
 * and the clear button. The chips and the clear button both empty the counts, so the tally always
 * matches the type currently selected. After the first roll, a second card compares each face's
 * share with the even share and flags large departures.
 */
package io.github.quademex.yichuan.view.tools.detail

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Casino
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.github.quademex.yichuan.view.tools.DenseFactRow
import io.github.quademex.yichuan.view.tools.FactCard
import java.security.SecureRandom
import java.util.Locale
import kotlin.math.abs

// ---- 掷什么 --------------------------------------------------------------------------

/** 掷骰子：硬币与 D4/D6/D8/D10/D12/D20，用密码学随机源（SecureRandom）取值，并统计累计分布。 */
@Composable
fun DiceTool() {
    var sides by remember { mutableIntStateOf(6) }   // 0 = 硬币（正/反）
    var lastResult by remember { mutableIntStateOf(0) }   // 0 = 还没掷过；硬币时：1=正，2=反
    // 累计分布：下标 0..sides-1 对应面 1..sides（硬币时 0=正,1=反）。换骰子类型就清零。
    var distribution by remember { mutableStateOf(IntArray(0)) }
    var rollCount by remember { mutableIntStateOf(0) }
    // Remembered so one generator instance is reused across recompositions instead of being
    // rebuilt on every redraw.
    val random = remember { SecureRandom() }
    fun roll() {
        val s = if (sides == 0) 2 else sides   // 硬币 = 2 面骰
        // nextInt(s) returns 0..s-1, so adding 1 gives 1..s; a D6 yields 1 to 6 and the coin
        // yields 1 or 2.
        lastResult = random.nextInt(s) + 1
        // After a reset the array is empty, so the first roll allocates one counter per face.
        if (distribution.size != s) distribution = IntArray(s)
        // The copy assigns a new array reference, so the state holder sees a change and
        // recomposes; incrementing in place would leave the UI stale.
        distribution = distribution.copyOf().also { it[lastResult - 1]++ }
        rollCount++
    }
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Text(
            "掷什么",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // 骰子类型：横滑选择器，选中即换面数（0 = 硬币）。换类型就清零分布。
        Row(
            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Zero stands for the coin, matching the sides convention; the other values are the
            // die face counts.
            for (s in listOf(0, 4, 6, 8, 10, 12, 20)) {
                // Selecting a type, even the one already chosen, clears the result, the counts and
                // the total.
                FilterChip(
                    selected = sides == s,
                    onClick = {
                        sides = s
                        lastResult = 0
                        distribution = IntArray(0)
                        rollCount = 0
                    },
                    label = { Text(if (s == 0) "硬币" else "D$s") },
                )
            }
        }
        FactCard(if (sides == 0) "抛硬币" else "D$sides", icon = Icons.Filled.Casino) {
            // 这一次的结果 —— 硬币显示「正/反」，骰子显示点数
            Text(
                if (lastResult == 0) "—"
                else if (sides == 0) (if (lastResult == 1) "正" else "反") else "$lastResult",
                style = MaterialTheme.typography.displayMedium,
                color = if (lastResult == 0) MaterialTheme.colorScheme.onSurfaceVariant
                else MaterialTheme.colorScheme.primary,
            )
            Text(
                if (rollCount == 0) "还没掷过" else "已掷 $rollCount 次",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Button(onClick = { roll() }) { Text(if (rollCount == 0) "掷" else "再掷") }
            // Clearing leaves the selected type as it is, and the button stays disabled until at
            // least one roll exists.
            OutlinedButton(onClick = { lastResult = 0; distribution = IntArray(0); rollCount = 0 }, enabled = rollCount > 0) { Text("清零") }
        }
        // ---- 累计分布：掷得越多，每面出现的百分比越该接近理论值（1/面数）。
        if (rollCount > 0 && distribution.isNotEmpty()) {
            val s = distribution.size
            // The even share per face in percent, for example 50.0 for the coin and about 16.7 for
            // a D6.
            val theory = 100.0 / s
            FactCard("累计分布（$rollCount 次）") {
                // A face is flagged only when its share is more than double the even share,
                // because a share below zero is impossible. For a D6 after 30 or more rolls, that
                // means above about 33.3%.
                distribution.forEachIndexed { i, c ->
                    val pct = c * 100.0 / rollCount
                    val face = if (sides == 0) (if (i == 0) "正" else "反") else "${i + 1}"
                    // 只有样本够大（每面平均 ≥5 次）才标「偏」。
                    val deviated = rollCount >= s * 5 && abs(pct - theory) > theory
                    // Locale.US keeps the decimal point fixed as a dot, whatever the device
                    // language.
                    DenseFactRow(face, "%d 次 · %.1f%%".format(Locale.US, c, pct) + if (deviated) "　(偏)" else "")
                }
                DenseFactRow("理论值", "每面 %.1f%%".format(Locale.US, theory))
            }
            // 提示：短序列波动大，且每次掷都相互独立。
            Text(
                "短序列看着歪是正常的：掷 ${rollCount} 次时每面平均才 %.1f 次，波动本来就大。掷到几百次再回头看「偏」标记还在不在。另外这里的每一次都是独立的 —— 连出五个 6 之后，第六次出 6 的概率仍然是 1/${distribution.size}。".format(rollCount.toDouble() / distribution.size),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
