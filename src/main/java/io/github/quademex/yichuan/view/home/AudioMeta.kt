/*
 * Holds a track's audio metadata and builds a one-line label from it, joined by " · ", leaving out
 * values that are zero or absent.
 */
package io.github.quademex.yichuan.view.home

/**
 * 音频元信息：编码、采样率、声道、码率、时长。
 */
data class AudioMeta(
    val mime: String,
    val container: String?,
    val durationMs: Long,
    val sampleRate: Int,
    val channelCount: Int,
    val bitRate: Int,
    val trackCount: Int,
) {
    /** 说明文字：形如 "MP3 · 48.0 kHz · 立体声 · 320 kbps"。 */
    fun describe(): String {
        // The container name is used when present; otherwise the label comes from
        // codecLabel(mime).
        val parts = mutableListOf(container ?: codecLabel(mime))
        // For example, 44100 gives "44.1 kHz".
        if (sampleRate > 0) parts.add("%.1f kHz".format(sampleRate / 1000f))
        // A channel count of 0 or below adds nothing.
        when (channelCount) {
            1 -> parts.add("单声道")
            2 -> parts.add("立体声")
            in 3..Int.MAX_VALUE -> parts.add("$channelCount 声道")
        }
        // Integer division truncates, so 320999 gives "320 kbps".
        if (bitRate > 0) parts.add("${bitRate / 1000} kbps")
        if (trackCount > 1) parts.add("$trackCount 条轨道")
        return parts.joinToString(" · ")
    }
}
