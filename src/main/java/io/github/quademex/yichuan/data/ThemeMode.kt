package io.github.quademex.yichuan.data

enum class ThemeMode(val label: String, val note: String) {
    FollowSystem("", ""),
    Light("", ""),
    Dark("", ""),
    SoftDark("", "中性灰，不带壁纸色相"),
}
