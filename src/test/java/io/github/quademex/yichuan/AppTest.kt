package io.github.quademex.yichuan

import android.os.Environment
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.util.ReflectionHelpers
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.EmptyCoroutineContext

/**
 * Starts [MainActivity] under Robolectric and reads and drives its Compose UI through the
 * semantics tree (the Compose test artifacts are not served here).
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var controller: ActivityController<MainActivity>
    /** The device's MediaStore (下载/易川 and the other folders). */
    lateinit var media: FakeMediaStore
    /** The device's shared storage, as Environment.getExternalStorageDirectory() gives it. */
    lateinit var externalStorage: java.io.File
    val activity: MainActivity get() = controller.get()
    val context get() = activity.applicationContext

    init {
        // No test reaches an outside host: until a test points them at its stand-in, the update
        // server, the bundled parse endpoint and the network probes' fixed addresses are a closed
        // port on this machine.
        for (key in listOf("yichuan.update.api", "yichuan.linkparse.endpoint")) System.setProperty(key, "http://127.0.0.1:9")
        System.setProperty("yichuan.netdiag.ipTarget", "127.0.0.1:9")
    }

    /** Starts the activity; [onboarded] skips the first-start onboarding. */
    fun launch(onboarded: Boolean = true): MainActivity {
        if (onboarded) {
            org.robolectric.RuntimeEnvironment.getApplication()
                .getSharedPreferences("yichuan", 0).edit().putBoolean("onboarded", true).commit()
        }
        if (!::media.isInitialized) media = Robolectric.setupContentProvider(FakeMediaStore::class.java, "media")
        // A device has its shared storage (/storage/emulated/0).
        if (Environment.getExternalStorageDirectory() == null || Environment.getExternalStorageState() != Environment.MEDIA_MOUNTED) {
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        }
        // It starts empty, as on a new device: the folder outlives a test.
        externalStorage = ShadowEnvironment.addExternalDir("emulated-0").apply { deleteRecursively(); mkdirs() }
        ShadowEnvironment.setExternalStorageDirectory(externalStorage.toPath())
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        return activity
    }

    /**
     * Compose's main-thread dispatcher outlives a test: a dispatch the last test left pending (its
     * Handler post dropped with the looper's queue) keeps it marked as scheduled, so it never posts
     * again and no coroutine of the UI resumes. It is set going again before each test.
     */
    @Before
    fun restartUiDispatcher() {
        val d = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        ReflectionHelpers.setField(d, "scheduledTrampolineDispatch", false)
        ReflectionHelpers.setField(d, "scheduledFrameDispatch", false)
        d.dispatch(EmptyCoroutineContext, Runnable {})
    }

    /**
     * Runs what the teardown posts: a Compose dispatch left queued when Robolectric clears the
     * looper between tests stalls the next test's UI (state written in layout never lands).
     */
    @After
    fun closeActivity() {
        if (::controller.isInitialized) runCatching { controller.pause().stop().destroy() }
        // Runs what is still queued on the main looper: Robolectric drops it after the test, and
        // Compose's main dispatcher, whose post was dropped, would then never run in the next test.
        val looper = shadowOf(Looper.getMainLooper())
        repeat(300) {
            if (looper.isIdle && looper.nextScheduledTaskTime == Duration.ZERO) return
            looper.idleFor(Duration.ofMillis(16))
        }
    }

    /** Destroys the activity and starts a new one, as after the app was closed and opened again. */
    fun restart(): MainActivity {
        runCatching { controller.pause().stop().destroy() }
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        return activity
    }

    /** Recreates the activity (a configuration change): saved state comes back. */
    open fun recreate(): MainActivity {
        controller.recreate()
        idle()
        return activity
    }

    /** Runs the main looper for [ms] of clock time, frame by frame. */
    open fun idle(ms: Long = 500) {
        val looper = shadowOf(Looper.getMainLooper())
        var left = ms
        do {
            looper.idleFor(Duration.ofMillis(16))
            left -= 16
        } while (left > 0)
        looper.idle()
    }

    /** Idles until [done] holds, letting background threads work in real time; fails after [timeoutMs]. */
    fun waitUntil(timeoutMs: Long = 10_000, what: String = "condition", done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            idle(50)
            if (done()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what; screen: ${texts()}")
            Thread.sleep(20)
        }
    }

    /** Every Compose root of every window (dialogs and popups have their own). */
    fun roots(): List<ViewRootForTest> {
        val found = mutableListOf<ViewRootForTest>()
        fun walk(v: View) {
            if (v is ViewRootForTest) found += v
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        val global = WindowManagerGlobal.getInstance()
        for (name in global.viewRootNames) global.getRootView(name)?.let(::walk)
        return found
    }

    fun nodes(merged: Boolean = true): List<SemanticsNode> =
        roots().flatMap { it.semanticsOwner.getAllSemanticsNodes(merged) }

    private fun SemanticsNode.strings(): List<String> {
        val c = config
        return (c.getOrNull(SemanticsProperties.Text).orEmpty().map(AnnotatedString::text) +
            c.getOrNull(SemanticsProperties.ContentDescription).orEmpty() +
            listOfNotNull(c.getOrNull(SemanticsProperties.EditableText)?.text))
    }

    /** All texts and content descriptions on screen. */
    fun texts(): List<String> = nodes(merged = false).flatMap { it.strings() }

    fun has(text: String, exact: Boolean = false): Boolean =
        texts().any { if (exact) it == text else it.contains(text) }

    /** The clickable node whose merged texts contain [text] (exactly, if [exact]). */
    fun node(text: String, exact: Boolean = false, index: Int = 0): SemanticsNode {
        val matches = nodes().filter { n ->
            n.strings().any { if (exact) it == text else it.contains(text) }
        }
        if (matches.size <= index) throw AssertionError("no node \"$text\" on screen: ${texts()}")
        return matches[index]
    }

    /** Clicks the node showing [text] through its click action. */
    fun click(text: String, exact: Boolean = false, index: Int = 0) {
        val n = node(text, exact, index)
        val action = n.config.getOrNull(SemanticsActions.OnClick)?.action
            ?: throw AssertionError("\"$text\" is not clickable")
        action.invoke()
        idle()
    }

    /** Types [value] into the text field labelled or showing [text]. */
    fun input(text: String, value: String, index: Int = 0) {
        val n = nodes().filter { it.config.getOrNull(SemanticsActions.SetText) != null && it.strings().any { s -> s.contains(text) } }
            .getOrNull(index) ?: throw AssertionError("no text field \"$text\": ${texts()}")
        n.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        idle()
    }

    /**
     * Sends a touch gesture to the Compose root that holds [n]: down at [from], moves, up at [to].
     * The looper runs only after the finger is up: some controls animate every frame while pressed.
     */
    fun drag(n: SemanticsNode, from: Offset, to: Offset, steps: Int = 10) {
        val view = (n.root as ViewRootForTest).view
        val origin = n.positionInRoot
        val t0 = SystemClock.uptimeMillis()
        fun send(action: Int, p: Offset, t: Long) {
            val e = MotionEvent.obtain(t0, t, action, origin.x + p.x, origin.y + p.y, 0)
            view.dispatchTouchEvent(e)
            e.recycle()
        }
        send(MotionEvent.ACTION_DOWN, from, t0)
        for (i in 1..steps) {
            send(MotionEvent.ACTION_MOVE, from + (to - from) * (i / steps.toFloat()), t0 + i * 16L)
        }
        send(MotionEvent.ACTION_UP, to, t0 + steps * 16L + 16)
        idle()
    }

    /** A tap at the centre of [n]. */
    fun tap(n: SemanticsNode) {
        val c = Offset(n.size.width / 2f, n.size.height / 2f)
        drag(n, c, c, steps = 1)
    }
}
