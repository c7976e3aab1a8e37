/*
 * Platforms a link can be detected as, each with a display label.
 */
package io.github.quademex.yichuan.data

/** 支持的平台及其中文名 */
enum class LinkPlatform(val label: String) {
    Douyin("抖音"), Kuaishou("快手"), Xiaohongshu("小红书"), Bilibili("B站"), Unknown("未知"),
}
