/*
 * Theme subpages, each with a title and a summary that Home leaves null.
 */
package io.github.quademex.yichuan.view.theme

/** 主题设置的子页面：标题与可选说明。 */
enum class ThemePage(val title: String, val summary: String?) {
    Home("主题", null),
    Palette("预设配色", "关闭动态取色后生效"),
}
