/*
 * Tests the audio tools end to end. Each test opens a tool from the Tools tab through the 趣味
 * group, feeds the microphone from a Sine source through Robolectric's AudioRecord shadow, and
 * reads results back from the screen's texts. Playback goes through Pcm16Speaker, which keeps
 * every short written and blocks for as long as the samples last. Tests can therefore count zero
 * crossings, click spacing and channel peaks in what was played. The played list and the broken
 * flag live in a companion object, so the @Before hook resets both for every test.
 */
package io.github.quademex.yichuan

import android.Manifest
import android.content.pm.PackageManager
import android.media.AudioTrack
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.util.ReflectionHelpers
import java.util.concurrent.locks.LockSupport
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.ln
import kotlin.math.sin

/**
 * The device's speaker for PCM16 written as shorts (Robolectric's own takes bytes only): each write
 * takes as long as the samples last, like a blocking write, and what is played is kept in [played].
 */
@Implements(AudioTrack::class)
class Pcm16Speaker : ShadowAudioTrack() {
    /**
     * The real track supplies the channel count and sample rate used to size the sleep.
     */
    @RealObject lateinit var track: AudioTrack

    @Implementation
    protected fun native_write_short(data: ShortArray, offset: Int, size: Int, format: Int, blocking: Boolean): Int {
        // A broken speaker reports 0 shorts written and records nothing. The player test waits for
        // the error text the page shows when that happens.
        if (broken) return 0
        synchronized(played) { for (i in offset until offset + size) played += data[i] }
        // The sleep lasts size / channels frames at the sample rate. For example, 1024 shorts in
        // stereo at 48000 Hz is 512 frames, about 10.7 ms.
        LockSupport.parkNanos(size / track.channelCount * 1_000_000_000L / track.sampleRate)
        return size
    }

    companion object {
        /**
         * The audio thread appends to this list and the test thread reads and clears it, so every
         * access synchronizes on the list itself.
         */
        val played = ArrayList<Short>()
        /** A speaker that takes nothing (as Robolectric's own does with shorts). */
        @Volatile var broken = false
    }
}

/** Issue 11: the audio tools, opened from the Tools tab; a sine plays into the microphone. */
@Config(shadows = [Pcm16Speaker::class])
class AudioToolsTest : AppTest() {
    /** A microphone that hears a sine of [hz] at [level] of full scale, in real time (44.1 kHz). */
    private class Sine(@Volatile var hz: Double, @Volatile var level: Double) : ShadowAudioRecord.AudioRecordSource {
        /**
         * The phase carries over between reads, so the sine stays continuous across buffers, and
         * it wraps at 2π.
         */
        private var phase = 0.0
        override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
            for (i in 0 until size) {
                data[offset + i] = (sin(phase) * level * 32767).toInt().toShort()
                phase = (phase + 2 * PI * hz / 44100) % (2 * PI)
            }
            // Sleeping for the samples' duration makes reads run at real-time pace, so 4410
            // samples take 100 ms.
            Thread.sleep(size * 1000L / 44100)
            return size
        }
    }

    @Before
    fun quiet() {
        Pcm16Speaker.broken = false
        synchronized(Pcm16Speaker.played) { Pcm16Speaker.played.clear() }
    }

    private fun openTool(tool: String, micGranted: Boolean = true, mic: Sine? = null) {
        // The source is set before the activity is built and the tool starts recording.
        mic?.let(ShadowAudioRecord::setSource)
        if (micGranted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        launch()
        tap(node("工具", exact = true))
        idle(1000)
        click("趣味", exact = true)
        click(tool, exact = true)
    }

    /** The text shown right after [label] (a FactRow's value). */
    private fun valueOf(label: String): String = texts().let { it[it.indexOf(label) + 1] }

    /**
     * A value that does not parse becomes -1, so the waits keep polling until a number is shown.
     */
    private fun dbOf(label: String): Float = valueOf(label).removeSuffix(" dB").toFloatOrNull() ?: -1f

    /** Moves the [index]th slider on screen to [value]. */
    private fun slide(value: Float, index: Int = 0) {
        // Sliders are found by their SetProgress action, and index counts them in semantics order
        // across all roots.
        val n = nodes().filter { it.config.getOrNull(SemanticsActions.SetProgress) != null }[index]
        // The value is in the slider's own units, for example a 0..1 position for the frequency
        // slider or BPM for the metronome.
        n.config[SemanticsActions.SetProgress].action!!.invoke(value)
        idle()
    }

    private fun played(): ShortArray = synchronized(Pcm16Speaker.played) { Pcm16Speaker.played.toShortArray() }

    @Test
    fun decibelAsksForPermissionThenMeasuresQuietAndLoud() {
        val mic = Sine(1000.0, 0.01)
        openTool("分贝仪", micGranted = false, mic = mic)
        click("申请录音权限")
        // Refused once, not for good: the page asks again instead of sending to the settings.
        val refused = shadowOf(activity).lastRequestedPermission
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true)
        activity.onRequestPermissionsResult(refused.requestCode, refused.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        // The platform ends the request when it hands the answer over.
        ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false)
        idle()
        click("申请录音权限")
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(Manifest.permission.RECORD_AUDIO, asked.requestedPermissions.single())
        shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        // 1% of full scale: -43 dBFS RMS, about 57 dB; then 50%: -9 dBFS, about 91 dB.
        waitUntil(what = "quiet level") { abs(dbOf("最大") - 57f) < 0.5f }
        mic.level = 0.5
        waitUntil(what = "loud level") { abs(dbOf("最大") - 91f) < 0.5f }
        // The current level follows the loud tone, while the minimum keeps the quiet phase's 57.
        // The average must fall strictly between the two.
        assertEquals(91f, valueOf("当前声级（未校准）").toFloat(), 0.5f)
        assertEquals(57f, dbOf("最小"), 0.5f)
        assertTrue(valueOf("平均"), dbOf("平均") in 57.5f..90.5f)
    }

    @Test
    fun spectrumShowsTheBandAround1kHzAsLoudest() {
        openTool("声音频谱", mic = Sine(1000.0, 0.3))
        waitUntil(what = "spectrum") { valueOf("最响的频段") != "—" }
        // Matching on the prefix leaves whatever follows the band range free.
        assertTrue(valueOf("最响的频段"), valueOf("最响的频段").startsWith("991–1227 Hz"))
    }

    @Test
    fun tunerNamesA4A3AndE2AndShowsTheTuningTable() {
        val mic = Sine(440.0, 0.3)
        openTool("调音器", mic = mic)
        assertTrue(has("吉他（6 弦）"))
        waitUntil(what = "A4") { has("A4", exact = true) }
        // A4 is 440 Hz, so the deviation must be within 5 cents of zero.
        assertEquals(0f, valueOf("偏离").substringBefore(" 音分").toFloat(), 5f)
        mic.hz = 220.0
        waitUntil(what = "A3") { has("A3", exact = true) }
        // A long period: the search starts past the zero-lag peak.
        mic.hz = 82.41
        waitUntil(what = "E2") { has("E2", exact = true) }
    }

    @Test
    fun toneGeneratorPlaysSweepsSwitchesChannelAndStops() {
        openTool("音频发生器")
        // The frequency slider is logarithmic: 20 Hz · 1000^p.
        slide(ln(1000f / 20f) / ln(1000f))
        click("开始", exact = true)
        // 96000 shorts are 48000 stereo frames, which is one second at 48 kHz.
        waitUntil(what = "a second of sound") { played().size > 96_000 }
        assertTrue(has("1000 Hz", exact = true) && has("停止", exact = true))
        // The last half second (24000 frames) of the left channel rises through zero 500 times.
        val left = played().takeLast(48_000).filterIndexed { i, _ -> i % 2 == 0 }
        // A 1000 Hz sine rises through zero once per cycle, so half a second gives 500. The
        // tolerance of 1 allows for a cut cycle at either end.
        assertEquals(500f, (1 until left.size).count { left[it - 1] < 0 && left[it] >= 0 }.toFloat(), 1f)
        click("扫频", exact = true)
        val seen = HashSet<String>()
        // This collects distinct frequency readouts other than 1000 Hz across polls. Three
        // different ones show that the readout is following a sweep.
        waitUntil(what = "sweep") { seen += texts().filter { it.endsWith(" Hz") && it != "1000 Hz" }; seen.size >= 3 }

        /** The last 512 frames played: left and right peaks. */
        fun peaks(): Pair<Int, Int> = played().takeLast(1024).let { s ->
            s.filterIndexed { i, _ -> i % 2 == 0 }.maxOf { abs(it.toInt()) } to s.filterIndexed { i, _ -> i % 2 == 1 }.maxOf { abs(it.toInt()) }
        }
        click("左声道", exact = true)
        // Buffers written before the switch can still be the latest ones, so the test waits until
        // the muted side's peak reaches exactly 0.
        waitUntil(what = "left only") { peaks().let { it.first > 0 && it.second == 0 } }
        click("右声道", exact = true)
        waitUntil(what = "right only") { peaks().let { it.first == 0 && it.second > 0 } }
        click("停止", exact = true)
        // After stop, the count taken here must not grow over the next 200 ms.
        val size = played().size
        Thread.sleep(200)
        assertEquals(size, played().size)
        assertTrue(has("开始", exact = true))
    }

    @Test
    fun metronomeRunsAt120In4AndResetRestoresDefaults() {
        openTool("节拍器")
        // The metronome's first slider takes BPM directly.
        slide(120f)
        click("开始", exact = true)
        waitUntil(what = "beat 2") { has("第 2 拍") }
        waitUntil(what = "beat 3") { has("第 3 拍") }
        click("停止", exact = true)
        assertTrue(has("未开始"))
        // Clicks start every 0.5 s (24000 samples at 48 kHz), the first of each bar loud.
        val pcm = played()
        val sounding = pcm.indices.filter { pcm[it].toInt() != 0 }
        // A gap of more than 1000 samples between nonzero samples starts a new click. dropLast(1)
        // leaves the last detected start out of both checks.
        val starts = sounding.filterIndexed { k, i -> k == 0 || i - sounding[k - 1] > 1000 }.dropLast(1)
        assertTrue("$starts", starts.size >= 2 && starts.zipWithNext { a, b -> b - a }.all { it == 24_000 })
        // A click counts as loud when its first 1000 samples peak above 20000. Loud clicks must
        // fall on every fourth start, beginning with the first.
        val loud = starts.map { s -> (s until s + 1000).maxOf { abs(pcm[it].toInt()) } > 20_000 }
        assertEquals(loud.indices.map { it % 4 == 0 }, loud)
        click("3 拍")
        click("强拍重音：开")
        slide(60f)
        // After beats, accent and tempo were changed, reset must bring back 100 BPM and the 4-beat
        // label.
        click("重置")
        assertTrue(has("100 BPM", exact = true) && has("BPM　每小节 4 拍　强拍重音", exact = true))
    }

    @Test
    fun deniedMicrophoneSendsToSettingsAndTheToolStartsOnceGrantedThere() {
        openTool("调音器", micGranted = false, mic = Sine(440.0, 0.3))
        click("申请录音权限")
        val asked = shadowOf(activity).lastRequestedPermission
        // Unlike the 分贝仪 test, the rationale flag stays at its default here, and after this denial
        // the page offers 去系统设置授权.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        idle()
        click("去系统设置授权")
        val settings = shadowOf(activity.application).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:" + activity.packageName, settings.dataString)
        // Granted in the settings, then back on the page.
        val app = shadowOf(activity.application)
        app.grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Pausing and resuming the activity lets the page pick up the permission granted in
        // settings.
        controller.pause().resume()
        waitUntil(what = "tuner") { has("A4", exact = true) }
        // 声音频谱 the same way.
        app.denyPermissions(Manifest.permission.RECORD_AUDIO)
        click("返回")
        click("声音频谱", exact = true)
        click("去系统设置授权")
        app.grantPermissions(Manifest.permission.RECORD_AUDIO)
        controller.pause().resume()
        waitUntil(what = "spectrum") { has("最响的频段") }
    }

    @Test
    fun playersStartAgainAfterTheirAudioThreadFailed() {
        for (tool in listOf("音频发生器", "节拍器")) {
            // Each pass breaks the speaker before the first start, so the audio thread exits with
            // the error shown. Starting again on a working speaker must clear that message and
            // play.
            Pcm16Speaker.broken = true
            // The first pass opens the tool from the Tools tab. The second goes back to the list
            // and opens the metronome there.
            if (tool == "音频发生器") openTool(tool) else { click("返回"); click(tool, exact = true) }
            click("开始", exact = true)
            waitUntil(what = "$tool failure") { has("AudioTrack.write 返回 0，音频线程退出") }
            Pcm16Speaker.broken = false
            click("开始", exact = true)
            waitUntil(what = "$tool playing") { played().isNotEmpty() }
            assertFalse(has("AudioTrack.write"))
            click("停止", exact = true)
            // Clearing the list lets the next pass's playing wait see only its own samples.
            synchronized(Pcm16Speaker.played) { Pcm16Speaker.played.clear() }
        }
    }
}
