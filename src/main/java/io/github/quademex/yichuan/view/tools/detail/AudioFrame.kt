package io.github.quademex.yichuan.view.tools.detail

/**
 * 当前实时音频指标（一帧）
 * @param rmsDbfs  窗口 RMS 电平（dBFS，满刻度=0，静音≈-120）
 * @param peakDbfs 窗口峰值电平
 * @param bands    每个对数频段的峰值电平（dBFS，静音≈-120），共 SpectrumBands 段
 */
class AudioFrame(
    val rmsDbfs: Float,
    val peakDbfs: Float,
    val bands: FloatArray,
    val fundamentalHz: Float,
    val clarity: Float
) {
    companion object {
        /**
         * Silent holds every level at the -120 dBFS floor; fundamentalHz 0 means no pitch and
         * clarity 0.
         */
        val Silent = AudioFrame(
            -120f, -120f,
            FloatArray(SpectrumBands) { -120f },
            0f,
            0f
        )
    }
}
