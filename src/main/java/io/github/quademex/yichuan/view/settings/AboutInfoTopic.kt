/*
 * Lists five fixed topics, each paired with the Chinese title shown for it.
 */
package io.github.quademex.yichuan.view.settings

enum class AboutInfoTopic(val title: String) {
    Intro("应用简介"), Platform("支持平台"), Features("功能特性"),
    Stack("技术栈"), Disclaimer("免责声明")
}
