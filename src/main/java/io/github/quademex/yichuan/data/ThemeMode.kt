/*
 * Lists the app's theme choices, each with a display label and a short note.
 */
package io.github.quademex.yichuan.data

enum class ThemeMode(val label: String, val note: String) {
    FollowSystem("跟随系统", "随系统的深浅色设置切换"),
    Light("浅色", "始终使用浅色"),
    Dark("深色", "始终使用深色"),
    SoftDark("柔和黑暗", "中性灰，不带壁纸色相"),
}
