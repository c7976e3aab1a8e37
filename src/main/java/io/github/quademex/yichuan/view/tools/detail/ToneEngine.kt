/*
 * Generates a sine tone on a daemon thread and streams it to an AudioTrack as interleaved stereo
 * 16-bit PCM. The UI sets volatile fields such as frequency, amplitude, channel and the sweep
 * settings. audioLoop reads these once per 512-frame block and writes back currentHz, sweepPhase
 * and failure. start launches the worker. stop sets stopping, which makes the loop ramp the
 * envelope down to silence before it exits and releases the track. Any setup or write error stores
 * a message in failure and ends the thread.
 */
package io.github.quademex.yichuan.view.tools.detail

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import kotlin.math.PI
import kotlin.math.pow
import kotlin.math.sin

/**
 * 信号发生器的音频引擎，用 MODE_STREAM 持续写入立体声 PCM16。
 *
 * **相位连续**：换频/扫频都在每样本累加相位，零突跳。
 *
 * **淡入淡出**：start 时振幅从 0 渐到目标，stop 时渐到 0 再收声——免得起 / 停那一下突跳。
 *
 * 引擎在后台线程里跑，只要存活就一直响，直到 stop()。
 */
internal class ToneEngine {
    // UI 线程改写、音频线程读取，所以都标 @Volatile。
    @Volatile var frequency: Double = 440.0
    /**
     * The loop clamps this to 0..0.8 of full scale.
     */
    @Volatile var amplitude: Float = 0.15f
    @Volatile var channel: ToneChannel = ToneChannel.Both
    @Volatile var sweeping: Boolean = false
    /**
     * The loop clamps this to 1..120 seconds for one pass from 20 Hz to 20 kHz.
     */
    @Volatile var sweepSeconds: Double = 10.0
    /**
     * Set only by the audio thread when it gives up, and cleared by start().
     */
    @Volatile var failure: String? = null

    /** 0..1 扫频进度 + 当前频率，由音频线程写回。 */
    @Volatile var sweepPhase = 0f
    @Volatile var currentHz = 440.0

    private var worker: Thread? = null
    /**
     * Checked by the block loop and the write loop; the worker clears it on any exit.
     */
    @Volatile private var alive = false
    @Volatile private var stopping = false

    fun start() {
        // Repeated start() is a no-op while the worker thread is still running; one that ended by
        // itself (e.g. on an AudioTrack failure) is replaced.
        if (worker?.isAlive == true) return
        failure = null
        stopping = false
        alive = true
        // Seeds the readback values so they are meaningful before the first block is written.
        currentHz = frequency
        sweepPhase = 0f
        val t = Thread(::audioLoop).apply { name = "tonegen-audio"; isDaemon = true }
        t.start()
        worker = t
    }

    fun stop() {
        // 让音频线程淡出收声，最多等 400ms。
        stopping = true
        val t = worker ?: return
        // With worker cleared, a following start() launches a new thread instead of returning
        // early.
        worker = null
        try {
            // If the fade-out takes longer than 400 ms, stop returns anyway and the thread
            // finishes on its own.
            t.join(400)
        } catch (e: InterruptedException) {
        }
    }

    private fun audioLoop() {
        val sampleRate = 48_000
        val channelMask = AudioFormat.CHANNEL_OUT_STEREO
        val minBuf = AudioTrack.getMinBufferSize(sampleRate, channelMask, AudioFormat.ENCODING_PCM_16BIT)
        if (minBuf <= 0) { failure = "这台设备拿不到 $sampleRate Hz 立体声 PCM16 的缓冲区（getMinBufferSize = $minBuf）"; alive = false; return }
        // The floor is 1024 frames × 2 channels × 2 bytes = 4096 bytes.
        val bufSize = maxOf(minBuf, 1024 * 2 * 2)
        val track = try {
            AudioTrack.Builder()
                .setAudioAttributes(
                    AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build()
                )
                .setAudioFormat(
                    AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setSampleRate(sampleRate).setChannelMask(channelMask).build()
                )
                .setBufferSizeInBytes(bufSize)
                .setTransferMode(AudioTrack.MODE_STREAM)
                .build()
        } catch (t: Throwable) { failure = "AudioTrack 创建失败：${t.javaClass.simpleName}"; alive = false; return }
        if (track.state != AudioTrack.STATE_INITIALIZED) {
            failure = "AudioTrack 没有初始化成功（state = ${track.state}）"; track.release(); alive = false; return
        }
        try {
            track.play()
            // 1024 shorts hold 512 stereo frames, about 10.7 ms at 48 kHz.
            val buf = ShortArray(1024)
            var phase = 0.0          // [0, 2π) 累加相位，逐样本相位连续
            var sweepElapsed = 0.0   // 扫频累计秒数（按周期折返）
            // 淡入淡出的实际振幅（跟着目标振幅追踪）。start 时从 0 起步；stop 时渐降到 0。
            var envelope = 0.0
            while (alive) {
                // Settings are read once per block, so every sample in a block uses the same
                // values.
                val ampTarget = amplitude.coerceIn(0f, 0.8f).toDouble()
                val ch = channel
                val sweep = sweeping
                val sweepSec = sweepSeconds.coerceIn(1.0, 120.0)
                val base = frequency.coerceIn(20.0, 20000.0)
                val stopping = stopping
                // Turning sweep off resets progress, so the next sweep starts again at 20 Hz.
                if (!sweep) sweepElapsed = 0.0
                var lastFreq = base
                var lastT = 0f
                for (i in 0 until buf.size / 2) {
                    val f = if (sweep) {
                        // tIn runs through [0,1) and wraps every sweepSec seconds. The frequency
                        // is 20·1000^tIn, so tIn = 0.5 gives about 632 Hz.
                        val tIn = ((sweepElapsed) % sweepSec) / sweepSec
                        sweepElapsed += 1.0 / sampleRate
                        lastT = tIn.toFloat()
                        20.0 * 1000.0.pow(tIn) // 20Hz → 20000Hz，指数扫频
                    } else base
                    lastFreq = f
                    // 淡入淡出：stop 时振幅渐至 0；平时跟着目标振幅走。
                    val ampActual = if (stopping) 0.0 else ampTarget
                    val step = if (stopping) 0.004 else 0.0006
                    // One-pole smoothing moves the envelope a fixed fraction toward the target on
                    // each sample. A step of 0.0006 gives a time constant of about 1667 samples,
                    // roughly 35 ms. During stop, a step of 0.004 takes 0.15 below 0.0005 in about
                    // 1423 samples, roughly 30 ms.
                    envelope += (ampActual - envelope) * step
                    phase += 2 * PI * f / sampleRate
                    // A single subtraction is enough because the phase step is at most
                    // 2π·20000/48000, which is less than 2π.
                    if (phase >= 2 * PI) phase -= 2 * PI
                    val v = (sin(phase) * envelope * Short.MAX_VALUE).toInt()
                        .coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
                    when (ch) {
                        ToneChannel.Both -> { buf[i * 2] = v; buf[i * 2 + 1] = v }
                        ToneChannel.Left -> { buf[i * 2] = v; buf[i * 2 + 1] = 0 }
                        ToneChannel.Right -> { buf[i * 2] = 0; buf[i * 2 + 1] = v }
                    }
                }
                currentHz = lastFreq
                sweepPhase = if (sweep) lastT else 0f
                var off = 0
                // Partial writes are resumed from off. A zero or negative result, which is an
                // AudioTrack error code, ends the thread.
                while (off < buf.size && alive) {
                    val wrote = track.write(buf, off, buf.size - off)
                    if (wrote <= 0) { failure = "AudioTrack.write 返回 $wrote，音频线程退出"; alive = false; break }
                    off += wrote
                }
                // 停止时等振幅淡到几乎为 0 再退出循环。
                if (stopping && envelope < 0.0005) break
            }
        } catch (t: Throwable) {
            failure = "音频线程异常：${t.javaClass.simpleName}"
        } finally {
            // 先置 alive = false，再停止并释放 track。
            alive = false
            try {
                // If the track never started playing, stop may throw. The exception is swallowed
                // so that release still runs.
                track.stop()
            } catch (e: IllegalStateException) {
            }
            track.release()
        }
    }
}
