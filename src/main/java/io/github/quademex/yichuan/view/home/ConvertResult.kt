/*
 * Carries the outcome of one track's conversion: a written file or a reason.
 */
package io.github.quademex.yichuan.view.home

/** 一首音轨的转换结果：[Done] 带写出的文件，[Failed] 带给人看的原因。 */
sealed class ConvertResult {
    data class Done(val output: Converted) : ConvertResult()

    data class Failed(val message: String) : ConvertResult()
}
