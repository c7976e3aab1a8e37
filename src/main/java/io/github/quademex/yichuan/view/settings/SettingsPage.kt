/*
 * Lists the settings sub-pages, each carrying the Chinese title and one-line summary shown for
 * that page.
 */
package io.github.quademex.yichuan.view.settings

/** 设置子页类型，带标题与摘要。 */
enum class SettingsPage(val title: String, val summary: String) {
    Home("设置", "杂项与全局开关"),
    Downloads("下载历史", "转换产物列表"),
    Storage("存储与缓存", "本应用自己占的空间"),
    About("关于易川", "版本与开源许可"),
    Update("软件更新", "版本与更新"),
    Info("应用信息", "简介、平台与声明"),
    GitHub("GitHub", "仓库与发布"),
    DownloadTest("下载测试", "DNS 与下载连通性"),
    ReleaseHistory("更新日志", "历史版本说明"),
    DownloadSource("下载源", "直连 / 加速 / 镜像"),
    Advanced("高级功能", "Shizuku · 解析接口 · 播放控制"),
}
