package io.github.quademex.yichuan.view.settings

/** Shizuku 状态及"安装文本 + 授权文本"。 */
data class ShizukuInfo(
    val state: ShizukuState,
    val installText: String,
    val permissionText: String,
)
