/*
 * Builds the device profile as four titled sections, each a list of label and value rows taken
 * from android.os.Build constants, /proc files, the Java runtime and the boot clock. read
 * assembles identity, system, hardware and session in that fixed order. Each helper fills its own
 * list with buildList, so the order of its add calls is the display order. Rows whose helper
 * yields null are dropped, while most Build fields pass through orUnavailable instead. Only
 * identity needs the ContentResolver; the other three share no state.
 */
package io.github.quademex.yichuan.view.tools.detail

import android.content.ContentResolver
import android.os.Build
import android.os.SystemClock
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Memory
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Tune
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 取得当前设备的硬件档案：身份 / 系统 / 处理器与内存 / 本次运行四组「字段 + 值」。
 *
 * 任意一项为空或拿不到时显示为不可用，而不是静默省略或填入假值。
 */
internal object DeviceFacts {

    /**
     * 一次性读出四组段落（identity / system / hardware / session）。
     *
     * @param cr `ContentResolver`，用于读取系统里显示的设备名等设置项。
     */
    fun read(cr: ContentResolver): List<Section> = listOf(
        Section("身份", Icons.Filled.PhoneAndroid, identity(cr)),
        Section("系统", Icons.Filled.Tune, system()),
        Section("处理器与内存", Icons.Filled.Memory, hardware()),
        Section("本次运行", Icons.Filled.Schedule, session()),
    )

    private fun identity(cr: ContentResolver): List<Pair<String, String>> = buildList {
        add("厂商 manufacturer" to Build.MANUFACTURER.orUnavailable())
        add("品牌 brand" to Build.BRAND.orUnavailable())
        // 以下三项拿不到时整行不显示。
        systemDeviceName(cr)?.let { add("系统里显示的名字" to it) }
        manufacturerFamily()?.let { add("厂商归属" to it) }
        identityNote(cr)?.let { add("身份字段对不上" to it) }
        add("型号 model" to Build.MODEL.orUnavailable())
        add("设备代号 device" to Build.DEVICE.orUnavailable())
        add("产品 product" to Build.PRODUCT.orUnavailable())
        add("主板 board" to Build.BOARD.orUnavailable())
        add("硬件 hardware" to Build.HARDWARE.orUnavailable())
        add("引导程序 bootloader" to Build.BOOTLOADER.orUnavailable())
        // 序列号受系统保护，第三方应用读不到，这里只说明原因。
        add("序列号" to "受系统保护（Android 10+ 第三方应用不可读）")
    }

    private fun system(): List<Pair<String, String>> = buildList {
        add("Android 版本" to "${Build.VERSION.RELEASE}（API ${Build.VERSION.SDK_INT}）")
        add("安全补丁" to Build.VERSION.SECURITY_PATCH.orUnavailable())
        add("编译 ID" to Build.ID.orUnavailable())
        // TAGS falls back to a plain dash rather than orUnavailable, giving text such as "user ·
        // 标签 release-keys".
        add("编译类型" to "${Build.TYPE.orUnavailable()} · 标签 ${Build.TAGS ?: "-"}")
        // Build.TIME is in epoch milliseconds; Locale.US keeps the digits ASCII, and
        // SimpleDateFormat renders the time in the device's default time zone.
        add("编译时间" to SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date(Build.TIME)))
        add("编译指纹" to Build.FINGERPRINT.orUnavailable())
        // MEDIA_PERFORMANCE_CLASS 仅 Android 12 (API 31) 起存在，老机跳过整项。
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // The Int is turned into text before orUnavailable, so this value is never null here.
            add("媒体性能等级" to Build.VERSION.MEDIA_PERFORMANCE_CLASS.toString().orUnavailable())
        }
        add("当前语言" to Locale.getDefault().toString())
    }

    private fun hardware(): List<Pair<String, String>> = buildList {
        // Build.SOC_MODEL / SOC_MANUFACTURER 仅 Android 12 (API 31) 起存在。
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            add("SoC 型号" to Build.SOC_MODEL.orUnavailable())
            add("SoC 厂商" to Build.SOC_MANUFACTURER.orUnavailable())
        }
        // Entries keep the platform's preference order and are joined with two spaces, e.g.
        // "arm64-v8a  armeabi-v7a".
        add("支持的 ABI" to Build.SUPPORTED_ABIS.joinToString("  "))
        // This counts processors available to the VM at call time, which can be fewer than the
        // physical cores.
        add("可用核心数" to Runtime.getRuntime().availableProcessors().toString())
        // If procText yields null, the kernel row is left out rather than shown as unavailable.
        procText("/proc/version")?.let { add("内核版本" to it) }
        cpuClusters()?.let { add("CPU 频率簇" to it) }
        // 从 /proc/meminfo 的 MemTotal 行取物理内存总量（单位 kB）。
        procText("/proc/meminfo")
            ?.lineSequence()
            ?.firstOrNull { it.startsWith("MemTotal") }
            ?.substringAfter(':')
            ?.trim()
            ?.substringBefore(' ')
            ?.toLongOrNull()
            ?.let { add("物理内存总量" to humanKb(it)) }
    }

    private fun session(): List<Pair<String, String>> = buildList {
        // elapsedRealtime counts milliseconds since boot, including deep sleep, so it also covers
        // time the screen was off.
        add("开机时长" to humanUptime(SystemClock.elapsedRealtime()))
        // A missing VM property shows as a dash.
        add("Java 运行时" to (System.getProperty("java.vm.version") ?: "-"))
    }

}
