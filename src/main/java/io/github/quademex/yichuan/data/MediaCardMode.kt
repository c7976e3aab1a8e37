/*
 * Selectable media-card strategies, each with a display label and a short summary.
 */
package io.github.quademex.yichuan.data

/**
 * 媒体卡片策略。
 *
 * 默认跟随系统标准；看不到卡片时可强制媒体卡片，或只用通知条。
 */
enum class MediaCardMode(val label: String, val summary: String) {
    Auto("跟随系统", "用系统标准的媒体卡片"),
    Card("强制媒体卡片", "看不到卡片时选这个"),
    Plain("仅通知条", "不接管系统的媒体控制"),
}
