package io.github.quademex.yichuan.view.tools.detail

/** 一个镜头的规格卡：标题（id + 朝向）与系统登记了的字段行。 */
internal data class CameraFacts(val title: String, val rows: List<Pair<String, String>>)
