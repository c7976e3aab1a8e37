package io.github.quademex.yichuan.view.home

import java.util.Locale

/** A byte count in B / KB / MB / GB with two decimals past bytes. */
fun humanBytes(bytes: Long): String {
    if (bytes < 1024) return "${bytes.coerceAtLeast(0)} B"
    val units = listOf("KB", "MB", "GB", "TB")
    var value = bytes / 1024.0
    var index = 0
    while (value >= 1024.0 && index < units.lastIndex) {
        value /= 1024.0
        index++
    }
    return String.format(Locale.US, "%.2f %s", value, units[index])
}

/** How long ago [addedAtSeconds] was, seen at [nowMillis]: 刚刚, N 分钟前, N 小时前, N 天前. */
fun humanAge(addedAtSeconds: Long, nowMillis: Long): String {
    val minutes = (nowMillis / 1000 - addedAtSeconds).coerceAtLeast(0) / 60
    return when {
        minutes < 1 -> "刚刚"
        minutes < 60 -> "$minutes 分钟前"
        minutes < 60 * 24 -> "${minutes / 60} 小时前"
        else -> "${minutes / (60 * 24)} 天前"
    }
}
