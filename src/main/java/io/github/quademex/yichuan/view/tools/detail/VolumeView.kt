package io.github.quademex.yichuan.view.tools.detail

/** 一块分区的看板视图：标签、路径、总容量与可用容量。 */
internal class VolumeView(val label: String, val path: String, val total: Long, val avail: Long)
