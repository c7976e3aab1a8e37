/*
 * Drives a metronome: start launches a daemon thread running audioLoop, which opens an AudioTrack,
 * fills 256-sample blocks with click samples, and writes them out until alive goes false. The UI
 * thread writes bpm, beatsPerBar and accent, and the loop rereads them once per block. The loop
 * publishes beatSeq, beatInBar and beatAudibleAt so the UI can follow the beat. Any setup, write
 * or runtime error stores a message in failure and ends the thread. stop clears alive and waits
 * briefly for the thread to finish.
 */
package io.github.quademex.yichuan.view.tools.detail

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.os.SystemClock

import kotlin.math.roundToInt

/** 节拍器音频引擎：一条后台守护线程以流模式往 [AudioTrack] 写单声道 48kHz PCM16 样本块，拍点按样本计数确定。 */
internal class MetronomeEngine {
    // 由音频线程写、界面读：beatSeq/beatInBar 为最近一拍的序号与小节内位置；
    // beatAudibleAt 为该拍预计出声的时刻（SystemClock.elapsedRealtime 加 [latencyMs]）。
    @Volatile var beatSeq = 0; @Volatile var beatInBar = 0; @Volatile var beatAudibleAt = 0L
    @Volatile private var alive = false
    @Volatile var failure: String? = null
    private var worker: Thread? = null

    fun start() {
        // Calling start again while the worker thread is alive does nothing; stop clears worker
        // first, and a worker that ended by itself is replaced.
        if (worker?.isAlive == true) return
        // beatInBar starts at -1, so readers see no bar position until the first beat is published
        // at sample 0.
        failure = null; beatSeq = 0; beatInBar = -1
        alive = true
        worker = Thread(::audioLoop, "metronome-audio").apply { isDaemon = true; start() }
    }

    /** 停止并等待音频线程退出（最多 400ms）。 */
    fun stop() {
        alive = false
        val w = worker ?: return
        // Clearing worker before the join lets a later start create a fresh thread even if the old
        // one is still finishing.
        worker = null
        try { w.join(400) } catch (_: InterruptedException) {}
    }

    // @Volatile：参数被界面线程写、音频线程读（每个样本块读一次）
    @Volatile var bpm = 100
    @Volatile var beatsPerBar = 4
    @Volatile var accent = true
    /** 估计的输出延时（ms），按缓冲区大小算出。 */
    @Volatile var latencyMs = 0

    private fun audioLoop() {
        val rate = 48_000
        val minBuf = AudioTrack.getMinBufferSize(rate,
            AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
        // ≤0：设备给不出这种格式的缓冲区。
        if (minBuf <= 0) {
            failure = "这台设备拿不到 ${rate} Hz 单声道 PCM16 的缓冲区（getMinBufferSize = $minBuf）"
            alive = false; return
        }
        // 缓冲区取最小值与 1024 字节中的较大者；PCM16 单声道 48kHz 为 96 字节/ms。
        val bufferSize = maxOf(minBuf, 1_024)
        // Integer division, so the default 1024-byte buffer gives 10 ms.
        latencyMs = bufferSize / 96
        // 创建失败时记下可读文案并退出。
        val track = try {
            AudioTrack.Builder()
                .setAudioAttributes(AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
                .setAudioFormat(AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(rate).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                .setBufferSizeInBytes(bufferSize)
                .setTransferMode(AudioTrack.MODE_STREAM)
                .setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY)
                .build()
        } catch (t: Throwable) {
            failure = "AudioTrack 创建失败：${t.javaClass.simpleName}"; alive = false; return
        }
        if (track.state != AudioTrack.STATE_INITIALIZED) {
            failure = "AudioTrack 没有初始化成功（state = ${track.state}）"; track.release(); alive = false; return
        }
        val strong = buildClick(1760.0, 0.85)
        val weak = buildClick(880.0, 0.55)
        val block = 256                  // 每块 256 样本（约 5.3ms），每块重读一次参数
        val tick = ShortArray(block)     // 每块复用的样本缓冲
        try {
            track.play()
            // 按样本计数：到达 nextBeat 时起一拍，下一拍在 samplesPerBeat 个样本之后。
            var t = 0L; var nextBeat = 0L; var clickAt = 0; var clicking: FloatArray? = null; var b = 0
            while (alive) {
                // 2.88E6 is 48000 samples/s × 60 s. For example, 100 bpm gives 28800 samples per
                // beat, and the clamp to 400 bpm keeps it at least 7200. A new bpm only takes
                // effect at the next beat, because nextBeat is set only when a beat fires.
                val samplesPerBeat = (2.88E6 / bpm.coerceIn(20, 400)).roundToInt().coerceAtLeast(1)
                val perBar = beatsPerBar.coerceIn(1, 16)
                for (i in 0 until block) {
                    if (t == nextBeat) {
                        // 拍数可能在运行中变小，先把拍位夹回小节范围内
                        b = b.coerceIn(0, perBar - 1)
                        // The strong click is used only on the first beat of the bar, and only
                        // while accent is on. Every other beat gets the weak click.
                        clicking = if (accent && b == 0) strong else weak
                        beatInBar = b; beatSeq++; beatAudibleAt = SystemClock.elapsedRealtime() + latencyMs
                        b = if (b + 1 >= perBar) 0 else b + 1
                        nextBeat = t + samplesPerBeat
                        clickAt = 0
                    }
                    // Once clickAt runs past the end of the click, getOrNull yields null and the
                    // sample is 0, so the rest of the beat is silent. Samples are scaled to 16-bit
                    // and clamped.
                    tick[i] = ((clicking?.getOrNull(clickAt++) ?: 0f) * 32767f)
                        .toInt().coerceIn(-32768, 32767).toShort()
                    t++
                }
                // 阻塞写，直到整块写完
                var off = 0
                // write may take only part of the block, so off advances until the whole block is
                // written. Clearing alive stops the loop early.
                while (off < block && alive) {
                    val w = track.write(tick, off, block - off)
                    if (w <= 0) { failure = "AudioTrack.write 返回 $w，音频线程退出"; alive = false; break }
                    off += w
                }
            }
        } catch (t: Throwable) {
            failure = "音频线程异常：${t.javaClass.simpleName}"
        } finally {
            alive = false
            // stop can throw if the track never started playing. release runs in every case.
            try { track.stop() } catch (_: IllegalStateException) {}
            track.release()
        }
    }
}
