package io.github.quademex.yichuan.view.settings

/** 关于页中的一节：标题与正文。 */
data class AboutInfoSection(val heading: String, val body: String)
