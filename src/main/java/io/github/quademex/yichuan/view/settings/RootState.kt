package io.github.quademex.yichuan.view.settings

/** 未 root / 有 su 但未授权 / 已 root。带中文标签。 */
enum class RootState(val label: String) {
    /**
     * label is display text only; compare states by constant, not label.
     */
    NotRooted("未 root"),
    SuPresentNoGrant("有 su · 未授权"),
    Rooted("已 root"),
}
