package io.github.quademex.yichuan.view.tools

// ── 工具页导航 ──────────────────────────────────────────────────
//
// 当前选中的分组与工具；字段为 null 表示未进入该级。
internal data class ToolsTarget(val group: ToolGroup?, val tool: YichuanTool?) {
    /** 0=根，1=组内列表，2=工具页；tool 非空时优先算作工具页。 */
    val depth: Int get() = when { tool != null -> 2; group != null -> 1; else -> 0 }
}
