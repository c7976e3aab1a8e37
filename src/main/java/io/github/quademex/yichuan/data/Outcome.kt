package io.github.quademex.yichuan.data

/* 结果：ok 成功 / !ok 失败，detail 一行描述 */
internal data class Outcome(val ok: Boolean, val detail: String)
