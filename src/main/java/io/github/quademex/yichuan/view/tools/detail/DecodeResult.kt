/*
 * Sealed pair that loadPickedImage branches on after decoding off the main thread.
 */
package io.github.quademex.yichuan.view.tools.detail

/** 解码结果：成功 → 一张图，或失败 → 原因字符串。 */
internal sealed interface DecodeResult {
    class Ok(val image: PickedImage) : DecodeResult
    class Failed(val reason: String) : DecodeResult
}
