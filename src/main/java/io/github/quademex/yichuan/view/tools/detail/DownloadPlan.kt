package io.github.quademex.yichuan.view.tools.detail

/**
 * 一次下载的取材计划——[label] 是 UI 短词，[hint] 解释这档的语义。
 *
 * 两个标志描述尝试的顺序与来源：
 * - [mirror] 是否允许使用镜像。
 * - [directFirst] true=原地址优先；false=镜像优先、直连兜底（只有 [mirror] 为 true 时才有意义）。
 */
internal enum class DownloadPlan(
    val label: String,
    val hint: String,
    val mirror: Boolean,
    val directFirst: Boolean,
) {
    /**
     * With mirror false, directFirst has no effect here.
     */
    Direct("直连", "只用原始地址", mirror = false, directFirst = false),
    Auto("自动", "先直连，不通再换镜像", mirror = true, directFirst = true),
    Mirror("镜像", "镜像优先，直连垫底", mirror = true, directFirst = false),
}
