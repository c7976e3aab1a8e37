/*
 * Defines the five tool groups, each pairing a short label with a one-line note about what it
 * needs.
 */
package io.github.quademex.yichuan.view.tools

/** 工具目录的分组。 */
enum class ToolGroup(val label: String, val note: String) {
    Download("下载", "粘贴直链，多连接分段拉，可暂停续传"),
    Extract("提取", "粘贴分享链接，从平台公开接口取无水印直链"),
    Practical("实用", "大多不需要权限"),
    Fun("趣味", "分贝仪、声音频谱、调音器要用麦克风"),
    Power("玩机", "都不需要授权");
}
