package io.github.quademex.yichuan.view.settings

/**
 * Shizuku 状态，三档。
 *  - NotInstalled：未安装 Shizuku
 *  - InstalledNotAuthorized：已安装但未给本应用授权
 *  - Authorized：已授权本应用
 */
enum class ShizukuState(val label: String) {
    /**
     * Constants run from no access to full access; label is display text.
     */
    NotInstalled("未安装"),
    InstalledNotAuthorized("已安装 · 未授权"),
    Authorized("已授权"),
}
