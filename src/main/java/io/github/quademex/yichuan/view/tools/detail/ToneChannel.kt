package io.github.quademex.yichuan.view.tools.detail

/** 输出声道。 */
internal enum class ToneChannel { Left, Right, Both }
