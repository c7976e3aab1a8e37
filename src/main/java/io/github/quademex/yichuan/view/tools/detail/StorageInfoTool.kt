/*
 * Builds a screen that shows storage volumes, physical memory and swap usage. The facts are read
 * once through StorageFacts.read and laid out as FactCards. Each usage figure goes through
 * UsageMeter, which works out used bytes, a fraction, a percentage and a bar. Sizes are turned
 * into readable text by humanBytes.
 */
package io.github.quademex.yichuan.view.tools.detail

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Memory
import androidx.compose.material.icons.filled.Storage
import androidx.compose.material.icons.filled.SwapVert
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import io.github.quademex.yichuan.ui.loading.smoothProgress
import io.github.quademex.yichuan.view.tools.FactCard
import io.github.quademex.yichuan.view.tools.FactRow
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Storage volumes, RAM and swap usage in human units, read once per context
 * via [StorageFacts.read].
 */
@Composable
fun StorageInfoTool() {
  val context = LocalContext.current
  // Keying remember on context means the facts are read again only when the context changes, not
  // on every recomposition.
  val facts = remember(context) { StorageFacts.read(context) }
  Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
    FactCard("存储", Icons.Filled.Storage) {
      facts.volumes.forEachIndexed { index, inf ->
        if (index > 0) HorizontalDivider()
        UsageMeter(inf.label, inf.path, inf.total, inf.avail)
      }
      // When no volumes were read, this message is shown so the card is not left empty.
      if (facts.volumes.isEmpty()) {
        Text(
          "一个卷都没读出来。这在正常设备上不该发生。",
          style = MaterialTheme.typography.bodyMedium,
        )
      }
    }
    FactCard("内存", Icons.Filled.Memory) {
      UsageMeter("物理内存", "", facts.memTotal, facts.memAvail)
      HorizontalDivider()
      FactRow("低内存阈值", humanBytes(facts.memThreshold))
      FactRow("低内存设备标记", if (facts.isLowRam) "是（系统按低内存设备优化）" else "否")
    }
    // The swap card appears only when swapTotal is positive, so a device with no swap hides it
    // entirely.
    if (facts.swapTotal > 0) {
      FactCard("交换 / ZRAM", Icons.Filled.SwapVert) {
        UsageMeter("Swap", "含压缩内存（ZRAM）", facts.swapTotal, facts.swapFree)
      }
    }
    Text(
      "「已用」按 总量 − 可用 算，和系统文件管理器显示的用量一致。\n" +
        "同一块分区只列一次：系统的内部存储和「下载」这类目录共用同一块空间，加起来会重复计算。\n" +
        "内存的「可用」取系统自己判断低内存时用的那个值，和某些第三方工具的口径不同，差几百 MB 属正常。",
      color = MaterialTheme.colorScheme.onSurfaceVariant,
      style = MaterialTheme.typography.labelSmall,
    )
  }
}

@Composable
private fun UsageMeter(label: String, sub: String, total: Long, avail: Long) {
  // Used is total minus avail, held at zero so a larger avail cannot produce a negative bar; for
  // example, total 64 GB and avail 16 GB give 48 GB used.
  val used = (total - avail).coerceAtLeast(0)
  // A zero total gives a fraction of 0.0 instead of dividing by zero.
  val rawFraction = if (total > 0) used.toDouble() / total.toDouble() else 0.0
  // The percentage text and the progress bar both use this one returned value, so they always
  // agree.
  val smoothFraction = smoothProgress(rawFraction.toFloat())
  Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
    Row(
      Modifier.fillMaxWidth(),
      horizontalArrangement = Arrangement.SpaceBetween,
      verticalAlignment = Alignment.Top,
    ) {
      Text(
        label,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelMedium,
      )
      Text(
        "${(smoothFraction * 100).roundToInt()}%",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelMedium,
      )
    }
    LinearProgressIndicator(progress = { smoothFraction }, modifier = Modifier.fillMaxWidth())
    Text(
      "${humanBytes(used)} / ${humanBytes(total)}   ·   可用 ${humanBytes(avail)}",
      fontFamily = FontFamily.Monospace,
      style = MaterialTheme.typography.bodySmall,
    )
    // The memory meter passes an empty sub, so it gets no caption line.
    if (sub.isNotEmpty()) {
      Text(
        sub,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelSmall,
      )
    }
  }
}

private fun humanBytes(bytes: Long): String {
  // Zero or negative sizes print as "0 B".
  if (bytes <= 0) return "0 B"
  val units = listOf("B", "KB", "MB", "GB", "TB")
  var value = bytes.toDouble()
  var index = 0
  // Divides by 1024 until the value is under 1024 or the unit reaches TB; for example,
  // 1,610,612,736 bytes becomes 1.50 GB after three divisions.
  while (value >= 1024.0 && index < units.lastIndex) {
    value /= 1024.0
    index++
  }
  // Sizes under 1024 print as an exact integer. Locale.US keeps the number format the same on
  // every device.
  return if (index == 0) {
    String.format(Locale.US, "%,d B", bytes)
  } else {
    String.format(Locale.US, "%.2f %s", value, units[index])
  }
}
