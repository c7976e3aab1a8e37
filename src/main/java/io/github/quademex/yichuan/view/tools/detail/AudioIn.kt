/*
 * Captures microphone audio on a background thread and turns it into level, spectrum and optional
 * pitch readings that Compose code can read as state. rememberAudioFrame starts an AudioMeter
 * while it is active and RECORD_AUDIO is granted, and stops it when the effect is disposed or its
 * keys change. AudioMeter.loop reads 1024-sample blocks, keeps a 2048-sample sliding window for
 * pitch, and limits output to about 30 frames per second. For each emitted frame, analyse combines
 * RMS and peak level, spectrumBands (built on fftMagnitude) and, when the window is full,
 * detectPitch. onFrame is called on the audio thread, not the UI thread.
 */
package io.github.quademex.yichuan.view.tools.detail

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.ln
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

private const val SampleRate = 44100
/**
 * BlockSize is a power of two, which spectrumBands requires of the samples it gets; 44100 / 1024
 * gives FFT bins about 43.07 Hz wide.
 */
private const val BlockSize = 1024
private const val PitchWindow = 2048
const val SpectrumBands = 28
const val SpectrumLowHz = 40f
const val SpectrumHighHz = 16_000f

/**
 * Returns null while inactive or when RECORD_AUDIO has not been granted.
 */
@Composable
fun rememberAudioFrame(active: Boolean, wantPitch: Boolean): AudioFrame? {
    val context = LocalContext.current
    var frame by remember { mutableStateOf<AudioFrame?>(null) }
    // Any change to active or wantPitch disposes the old meter before a new one starts, and the
    // permission is checked only when the keys change.
    DisposableEffect(active, wantPitch) {
        if (!active || !hasRecordAudio(context)) {
            frame = null; onDispose { }
        } else {
            // The callback writes snapshot state from the audio thread, and each write replaces
            // the previous frame.
            val meter = AudioMeter(wantPitch) { frame = it }
            meter.start()
            onDispose { meter.stop(); frame = null }
        }
    }
    return frame
}

fun hasRecordAudio(context: Context): Boolean =
    ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
        PackageManager.PERMISSION_GRANTED

/** 频率 → (音名, 八度, 音分偏差 ±50)。基于 A4=440Hz 十二平均律 */
fun noteFromHz(hz: Float): Triple<String, Int, Float>? {
    if (hz <= 0f || !hz.isFinite()) return null
    // MIDI note number, where 69 is A4; 440 Hz gives 69.0, which is A in octave 4 with 0 cents.
    val midi = 12.0 * ln(hz / 440.0) / ln(2.0) + 69.0
    val n = midi.roundToInt()
    // The double modulo keeps the index in 0..11 even when n is negative, which happens for very
    // low frequencies.
    val name = NoteNames[((n % 12) + 12) % 12]
    val octave = n / 12 - 1
    // Because n is midi rounded to the nearest note, cents stays within ±50.
    val cents = ((midi - n) * 100.0).toFloat()
    return Triple(name, octave, cents)
}

private val NoteNames = arrayOf("C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B")

private const val DbfsToApproxDb = 100f

/** Approximate only: the stock Android microphone is not calibrated SPL instrumentation hardware. */
fun approxDbFromDbfs(dbfs: Float): Float = (dbfs + DbfsToApproxDb).coerceIn(0f, 130f)

class AudioMeter(
    private val wantPitch: Boolean,
    private val onFrame: (AudioFrame) -> Unit
) {
    // Volatile because stop writes it on the caller's thread while loop reads it on the audio
    // thread.
    @Volatile private var running = false
    private var thread: Thread? = null

    @SuppressLint("MissingPermission") // 调用方已确认 RECORD_AUDIO
    fun start() {
        if (running) return
        running = true
        thread = Thread({ loop() }, "audio-meter").apply {
            isDaemon = true
            priority = Thread.NORM_PRIORITY + 1
            start()
        }
    }

    fun stop() {
        running = false
        // read blocks, so loop sees running = false only after the current read returns; join
        // waits up to 600 ms for that, and for the recorder to be released.
        thread?.join(600)
        thread = null
    }

    private fun loop() {
        val minBuf = AudioRecord.getMinBufferSize(
            SampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT
        )
        // A negative error code from getMinBufferSize ends the thread without emitting anything.
        if (minBuf <= 0) return
        val record = runCatching {
            AudioRecord(
                MediaRecorder.AudioSource.UNPROCESSED, SampleRate,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                minBuf * 4
            )
        }.getOrNull() ?: return
        if (record.state != AudioRecord.STATE_INITIALIZED) {
            runCatching { record.release() }; return
        }

        val block = ShortArray(BlockSize)
        val pitchRing = ShortArray(PitchWindow)
        var pitchFill = 0
        var lastEmit = 0L
        try {
            record.startRecording()
            while (running) {
                val read = record.read(block, 0, block.size)
                // A failed or empty read is skipped, and the loop tries again.
                if (read <= 0) continue
                if (wantPitch) {
                    // 维护滑动窗口
                    if (read <= PitchWindow - pitchFill) {
                        block.copyInto(pitchRing, pitchFill, 0, read); pitchFill += read
                    } else {
                        val keep = PitchWindow - read
                        pitchRing.copyInto(pitchRing, 0, pitchFill - keep, pitchFill)
                        block.copyInto(pitchRing, keep, 0, read); pitchFill = PitchWindow
                    }
                }
                val now = System.nanoTime()
                // A block arrives about every 23 ms (1024 / 44100), so some blocks produce no
                // frame, but each one still updates the pitch window.
                if (now - lastEmit >= 33_000_000L) {   // ~30 fps
                    lastEmit = now
                    onFrame(analyse(block, read, if (wantPitch && pitchFill >= PitchWindow) pitchRing else null))
                }
            }
        } catch (e: Throwable) {
        } finally {
            runCatching { record.stop() }; runCatching { record.release() }
        }
    }

    private fun analyse(pcm: ShortArray, n: Int, pitchWin: ShortArray?): AudioFrame {
        // RMS / 峰值
        var sumSq = 0.0
        var peak = 0
        for (i in 0 until n) {
            val s = pcm[i].toInt()
            if (abs(s) > peak) peak = abs(s)
            sumSq += s.toDouble() * s
        }
        // Dividing by 32768 puts full scale at 0 dBFS; a full-scale sine has RMS of about 0.707,
        // which is about -3 dBFS.
        val rms = sqrt(sumSq / max(1, n)) / 32768.0
        val rmsDb = if (rms <= 1e-9) -120f else (20.0 * log10(rms)).toFloat().coerceAtLeast(-120f)
        val peakDb = if (peak <= 0) -120f else (20.0 * log10(peak / 32768.0)).toFloat().coerceAtLeast(-120f)

        // 频谱（单块直接算，无需重叠）
        val bands = spectrumBands(FloatArray(n) { pcm[it].toFloat() / 32768f })

        var f0 = 0f
        var clarity = 0f
        // Pitch is searched only when the window is full and the block is louder than -55 dBFS;
        // otherwise f0 and clarity stay 0.
        if (pitchWin != null && rmsDb > -55f) {
            detectPitch(FloatArray(PitchWindow) { pitchWin[it].toFloat() / 32768f })
                .also { f0 = it.first; clarity = it.second }
        }
        return AudioFrame(rmsDb, peakDb, bands, f0, clarity)
    }

    /**
     * 频谱条按**对数频率**分组（SpectrumLowHz..SpectrumHighHz 等比分成 SpectrumBands 段）。
     *
     * 每根条取该频率段内（FFT bin）的**峰值**而不是平均，以 dBFS 表示。
     */
    private fun spectrumBands(samples: FloatArray): FloatArray {
        require((samples.size and (samples.size - 1)) == 0) { "FFT 长度必须是 2 的幂" }
        val mag = fftMagnitude(samples)
        val out = FloatArray(SpectrumBands) { -120f }
        val n = samples.size
        // Each band is 400^(1/28) ≈ 1.239 times wider than the last. For example, band 0 spans
        // 40–49.5 Hz, so fromBin is 1, and toBin rounds to 0 and is raised to 1. This means the
        // lowest bands can all show bin 1.
        val binWidth = SampleRate.toFloat() / n
        val ratio = SpectrumHighHz / SpectrumLowHz
        var prevFreq = SpectrumLowHz.toDouble()
        for (band in 0 until SpectrumBands) {
            val fromFreq = prevFreq
            val toFreq = fromFreq * Math.pow(ratio.toDouble(), 1.0 / SpectrumBands)
            val fromBin = max(1, (fromFreq / binWidth.toDouble()).roundToInt())
            // The bin at toFreq is the next band's first, so a tone on an edge lights one band.
            val toBin = min(mag.size - 1, (toFreq / binWidth.toDouble()).roundToInt() - 1)
                .coerceAtLeast(fromBin)

            var peak = 0f
            for (i in fromBin..toBin) if (mag[i] > peak) peak = mag[i]

            // The Hann window halves a sine's FFT peak to A·n/4, so dividing by n/2 makes a
            // full-scale sine read about -6 dBFS.
            out[band] = if (peak <= 1e-9f) -120f
            else (20.0 * log10((peak * 2.0f / n).toDouble())).toFloat().coerceAtLeast(-120f)
            prevFreq = toFreq
        }
        return out
    }

    /** 归一化自相关基频。返回 (hz, 清晰度 0..1) */
    private fun detectPitch(x: FloatArray): Pair<Float, Float> {
        // 两点平均降采样到 22050Hz，在约 55–1225Hz 间搜索基频
        val ds = 2
        val nd = PitchWindow / ds
        // Averaging pairs halves the rate to 22050 Hz, leaving 1024 samples; minLag 18 and maxLag
        // 400 give 1225 Hz and about 55 Hz.
        val signal = FloatArray(nd) { (x[it * ds] + x[it * ds + 1]) * 0.5f }
        val minLag = 18                  // ~1225Hz
        val maxLag = min(nd - 2, 400)    // ~55Hz
        var energy = 0.0
        for (v in signal) energy += v.toDouble() * v
        if (energy <= 1e-12) return 0f to 0f
        fun corr(lag: Int): Double {
            var c = 0.0
            for (i in 0 until nd - lag) c += signal[i].toDouble() * signal[i + lag]
            // Normalising by the zero-lag energy keeps values roughly within -1..1.
            return c / energy
        }
        // The zero-lag peak's slope outscores a long period, so the search starts where the
        // correlation first turns negative, and never below minLag.
        var startLag = 1
        while (startLag < maxLag && corr(startLag) >= 0) startLag++
        var bestLag = -1
        var bestR = 0.0
        for (lag in max(minLag, startLag)..maxLag) {
            // This sum is not normalised; it is divided by energy only after the search, before
            // the 0.28 clarity threshold.
            var corr = 0.0
            for (i in 0 until nd - lag) corr += signal[i].toDouble() * signal[i + lag]
            if (corr > bestR) { bestR = corr; bestLag = lag }
        }
        bestR /= energy
        // A rejected pitch still reports its clarity, with hz 0.
        if (bestLag < 0 || bestR < 0.28) return 0f to bestR.toFloat()

        // Each lag sums only nd - lag products, which pulls a long period's peak short; scaled back
        // to nd terms, the peak is climbed to its top before it is refined.
        fun fullCorr(lag: Int) = corr(lag) * nd / (nd - lag)
        // Example: at lag 300, fullCorr scales corr by 1024 / 724 ≈ 1.41.
        while (bestLag < maxLag && fullCorr(bestLag + 1) > fullCorr(bestLag)) bestLag++
        while (bestLag > minLag && fullCorr(bestLag - 1) > fullCorr(bestLag)) bestLag--
        var lagF = bestLag.toDouble()
        // 抛物线插值细化峰值位置
        if (bestLag in 1 until maxLag) {
            val y0 = fullCorr(bestLag - 1); val y1 = fullCorr(bestLag); val y2 = fullCorr(bestLag + 1)
            val denom = y0 - 2 * y1 + y2
            // This is the vertex of the parabola through the three neighbouring values; when y1 is
            // the largest, the offset lies within ±0.5 lag.
            if (abs(denom) > 1e-12) lagF += 0.5 * (y0 - y2) / denom
        }
        // Example: lagF 50.1 gives 22050 / 50.1 ≈ 440.1 Hz.
        val hz = ((SampleRate / ds) / lagF).toFloat()
        return (if (hz.isFinite() && hz > 0) hz else 0f) to bestR.toFloat()
    }

    private fun fftMagnitude(input: FloatArray): FloatArray {
        var n = 1
        // Input is zero-padded up to the next power of two.
        while (n < input.size) n = n shl 1
        val re = FloatArray(n); val im = FloatArray(n)
        for (i in 0 until n) {
            val v = if (i < input.size) input[i] else 0f
            // The Hann taper reaches zero at both ends, which reduces leakage between bins.
            val hann = 0.5f - 0.5f * cos((2.0 * Math.PI * i / (n - 1)).toFloat())
            re[i] = v * hann
        }
        // 位反转
        var j = 0
        // j tracks i with its bits reversed by carrying from the top bit, and swapping only when i
        // < j swaps each pair once.
        for (i in 1 until n) {
            var bit = n shr 1
            while (j and bit != 0) { j = j xor bit; bit = bit shr 1 }
            j = j or bit
            if (i < j) {
                re[i] = re[j].also { re[j] = re[i] }
                im[i] = im[j].also { im[j] = im[i] }
            }
        }
        // These are iterative radix-2 butterflies; the twiddle factor is advanced by complex
        // multiplication instead of calling cos and sin for each k.
        var len = 2
        while (len <= n) {
            val ang = -2.0 * Math.PI / len
            val wr = cos(ang).toFloat(); val wi = sin(ang).toFloat()
            var i = 0
            while (i < n) {
                var cr = 1f; var ci = 0f
                val half = len / 2
                for (k in 0 until half) {
                    val ur = re[i + k]; val ui = im[i + k]
                    val vr = re[i + k + half] * cr - im[i + k + half] * ci
                    val vi = re[i + k + half] * ci + im[i + k + half] * cr
                    re[i + k] = ur + vr; im[i + k] = ui + vi
                    re[i + k + half] = ur - vr; im[i + k + half] = ui - vi
                    val nr = cr * wr - ci * wi; ci = cr * wi + ci * wr; cr = nr
                }
                i += len
            }
            len = len shl 1
        }
        // Only the first n/2 bins are returned, with bin i at i·SampleRate/n Hz.
        val out = FloatArray(n / 2)
        for (i in out.indices) out[i] = hypot(re[i].toDouble(), im[i].toDouble()).toFloat()
        return out
    }

}
