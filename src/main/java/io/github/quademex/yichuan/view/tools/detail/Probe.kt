package io.github.quademex.yichuan.view.tools.detail

/** 一个探测目标：显示名、主机与端口。 */
internal data class Probe(val label: String, val host: String, val port: Int)
