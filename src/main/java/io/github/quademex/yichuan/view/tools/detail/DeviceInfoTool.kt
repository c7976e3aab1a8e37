/*
 * Builds a device-information screen. DeviceInfoTool reads its sections once through
 * DeviceFacts.read and shows each one as a card of key/value rows. The helpers map
 * Build.MANUFACTURER, Build.BRAND and the system device-name setting to family labels, then
 * compare those labels to explain any mismatch. Other helpers turn raw system values (CPU max
 * frequencies, kB sizes, uptime in ms, blank values) into display strings.
 */
package io.github.quademex.yichuan.view.tools.detail

import android.content.ContentResolver
import android.os.Build
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import io.github.quademex.yichuan.view.tools.FactCard
import io.github.quademex.yichuan.view.tools.FactRow
import java.io.File
import java.util.Locale

/** 设备信息 */
@Composable
fun DeviceInfoTool() {
    val context = LocalContext.current
    // remember keeps the read from running again on each recomposition. It runs again only if this
    // composable leaves composition and comes back.
    val sections = remember { DeviceFacts.read(context.contentResolver) }
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        sections.forEach { section ->
            FactCard(title = section.title, icon = section.icon) {
                // The divider goes before every row except the first, so it only ever appears
                // between rows.
                section.rows.forEachIndexed { index, (key, value) ->
                    if (index > 0) HorizontalDivider()
                    FactRow(key, value)
                }
            }
        }
        Text(
            "「系统未提供」表示系统本身没给这个值，不是没读到。\n序列号一栏没有做：Android 10 起普通应用读不到，列出来也只会是空的。",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/** Build.MANUFACTURER / BRAND 一律折成这张称呼表能识别的 token(家族名), 查不到返回 null。 */
private fun vendorFamily(raw: String?): String? {
    // Null input becomes an empty string, so null, blank and "unknown" (any case) all return null.
    val m = raw?.trim()?.lowercase().orEmpty()
    // Substring tests run top to bottom and the first match wins. A value naming two vendors, such
    // as "xiaomi-redmi", maps to whichever is listed first: here 小米.
    return when {
        m.isEmpty() || m == "unknown" -> null
        "oneplus" in m -> "一加"
        "realme" in m -> "realme"
        "oppo" in m -> "OPPO"
        "xiaomi" in m -> "小米"
        "redmi" in m -> "红米"
        "poco" in m -> "POCO"
        "huawei" in m -> "华为"
        "honor" in m -> "荣耀"
        "vivo" in m -> "vivo"
        "iqoo" in m -> "iQOO"
        "samsung" in m -> "三星"
        "meizu" in m -> "魅族"
        "nubia" in m -> "努比亚"
        "zte" in m -> "中兴"
        "motorola" in m -> "摩托罗拉"
        "sony" in m -> "索尼"
        "google" in m -> "谷歌"
        "nothing" in m -> "Nothing"
        "asus" in m -> "华硕"
        "lenovo" in m -> "联想"
        else -> null
    }
}

/**
 * 厂商 / 品牌映射出的家族名。两者都认得出且不一致时，两个都报出来。
 */
internal fun manufacturerFamily(): String? {
    val m = vendorFamily(Build.MANUFACTURER)
    val b = vendorFamily(Build.BRAND)
    return when {
        // Example: MANUFACTURER "OnePlus" and BRAND "OPPO" give "一加（品牌写的是 OPPO）". If only one is
        // recognized, that one is returned.
        m != null && b != null && m != b -> "$m（品牌写的是 $b）"
        else -> m ?: b
    }
}

/**
 * 系统设置里这台设备的显示名。读不到或为空返回 null。
 */
internal fun systemDeviceName(cr: ContentResolver): String? =
    runCatching {
        // runCatching turns any exception from the settings read into null, as does a missing or
        // whitespace-only value.
        Settings.Global.getString(cr, "device_name")?.trim()?.takeIf { it.isNotEmpty() }
    }.getOrNull()

/**
 * 从系统显示名里认出的家族名(中文名或英文名，英文不分大小写)；认不出返回 null。
 */
private fun deviceNameFamily(name: String?): String? = when {
    // The order decides mixed names. The realme and 一加 checks run before OPPO, so a name that
    // contains both realme and OPPO is labeled realme.
    name == null -> null
    "真我" in name || name.contains("realme", ignoreCase = true) -> "realme"
    "一加" in name || name.contains("OnePlus", ignoreCase = true) -> "一加"
    name.contains("OPPO", ignoreCase = true) -> "OPPO"
    "红米" in name || name.contains("Redmi", ignoreCase = true) -> "红米"
    "小米" in name || name.contains("Xiaomi", ignoreCase = true) -> "小米"
    "荣耀" in name || name.contains("HONOR", ignoreCase = true) -> "荣耀"
    "华为" in name || name.contains("HUAWEI", ignoreCase = true) -> "华为"
    // This is tested before vivo, so a name such as "vivo iQOO Neo" is labeled iQOO.
    name.contains("iQOO", ignoreCase = true) || "iQOO" in name -> "iQOO"
    name.contains("vivo", ignoreCase = true) -> "vivo"
    "三星" in name || name.contains("Samsung", ignoreCase = true) -> "三星"
    "魅族" in name || name.contains("Meizu", ignoreCase = true) -> "魅族"
    "努比亚" in name || name.contains("nubia", ignoreCase = true) -> "努比亚"
    "摩托罗拉" in name || name.contains("moto", ignoreCase = true) -> "摩托罗拉"
    else -> null
}

/**
 * 厂商 / 品牌 / 系统显示名归属不一致时给出说明；一致或不足两家时返回 null。
 */
internal fun identityNote(cr: ContentResolver): String? {
    // distinct merges sources that agree. For example, all three resolving to OPPO leaves one
    // entry and the function returns null.
    val families = listOfNotNull(
        vendorFamily(Build.MANUFACTURER),
        vendorFamily(Build.BRAND),
        deviceNameFamily(systemDeviceName(cr)),
    ).distinct()
    if (families.size < 2) return null

    // 一加 / OPPO / realme 之间的不一致按共用平台解释
    val bbkFamilies = setOf("一加", "OPPO", "realme")
    // Example: [一加, OPPO] gets the shared-platform note, while [小米, 华为] falls through to the
    // ROM-swap note.
    if (families.all { it in bbkFamilies }) {
        return "厂商、品牌、系统显示名分属 ${families.joinToString(" / ")}" +
            "。这几家共用平台，出厂时字段常留着平台上的另一个名字，不是本 App 读错。"
    }
    // 其它组合多半是换过系统
    return "厂商、品牌、系统显示名分属 ${families.joinToString(" / ")}" +
        "。多半是这台机器换过系统（官改 / 移植 ROM），整套身份字段是从别的机型搬来的；照实显示，不替厂商取舍。"
}

/**
 * 读取文本文件并去掉首尾空白；读不到或内容为空返回 null。
 */
internal fun procText(path: String): String? =
    runCatching { File(path).readText().trim().ifEmpty { null } }.getOrNull()

/**
 * 各核 cpuinfo_max_freq 按频率合并成簇，从高到低，如 `2×3000 MHz  6×2000 MHz`。
 * 读不到的核直接跳过；一个都读不到返回 null。
 */
internal fun cpuClusters(): String? {
    // Cores are indexed 0 until availableProcessors. A core whose file can't be read or parsed is
    // dropped, so the counts can add up to fewer than the core count.
    val hz = (0 until Runtime.getRuntime().availableProcessors()).mapNotNull { i ->
        procText("/sys/devices/system/cpu/cpu$i/cpufreq/cpuinfo_max_freq")?.toLongOrNull()
    }
    if (hz.isEmpty()) return null
    // The file values are in kHz, so f / 1000 gives MHz. Example: [3000000, 2000000, 2000000]
    // becomes "1×3000 MHz  2×2000 MHz".
    return hz.groupingBy { it }.eachCount()
        .entries.sortedByDescending { it.key }
        .joinToString("  ") { (f, n) -> "$n×${f / 1000} MHz" }
}

/**
 * The "unknown" comparison ignores case, matching how vendorFamily treats that value.
 */
internal fun String?.orUnavailable(): String =
    if (this.isNullOrBlank() || this.equals("unknown", true)) "（系统未提供）" else this

/**
 * The value is divided by 1024 twice, giving binary GB. For example, 8388608 gives "8.00
 * GB（8,388,608 kB）". Locale.US fixes the decimal point and the comma grouping.
 */
internal fun humanKb(kb: Long): String =
    String.format(Locale.US, "%.2f GB（%,d kB）", kb / 1024.0 / 1024.0, kb)

internal fun humanUptime(ms: Long): String {
    // Sub-second milliseconds are truncated. Leading zero units are omitted, but inner zero units
    // are kept: 3,605,000 ms gives "1 小时 0 分 5 秒", and 500 ms gives "0 秒".
    var s = ms / 1000
    val d = s / 86_400; s %= 86_400
    val h = s / 3_600; s %= 3_600
    val m = s / 60; s %= 60
    return buildString {
        if (d > 0) append("$d 天 ")
        if (d > 0 || h > 0) append("$h 小时 ")
        if (d > 0 || h > 0 || m > 0) append("$m 分 ")
        append("$s 秒")
    }
}
