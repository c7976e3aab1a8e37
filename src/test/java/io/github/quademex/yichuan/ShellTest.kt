/*
 * Runs the app shell end to end under Robolectric with frame timing tied to the test clock:
 * onboarding, the bottom bar by tap and by drag, the theme tab's colour and glass settings, and
 * the tools tab's groups and tool pages. Setup pauses the Choreographer, and the overridden idle
 * advances it in 16 ms frames, laying out any root with pending work after each one. recreate
 * saves state and builds a new activity from it, to check that an open tool survives. Colours are
 * read back from the text layout of the rendered Text.
 */
package io.github.quademex.yichuan

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.TextLayoutResult
import io.github.quademex.yichuan.data.PalettePreset
import io.github.quademex.yichuan.ui.theme.presetPrimaryColor
import io.github.quademex.yichuan.view.tools.ToolGroup
import io.github.quademex.yichuan.view.tools.YichuanTool
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The app shell: onboarding, the bottom bar's tabs, the Theme tab and the Tools tab's navigation. */
class ShellTest : AppTest() {
    // The shell's screens draw every frame (bar, onboarding, sensor tools opened from the list):
    // frames follow the clock, what changed is laid out, and an activity has its display.
    @org.junit.Before
    fun framesFollowTheClock() {
        // Gives activities their own contexts with a display; the property is cleared after each
        // test so later tests in the same JVM start without it.
        System.setProperty("robolectric.createActivityContexts", "true")
        // Paused, the Choreographer runs frames only as the clock advances, one per 16 ms, so idle
        // decides how many run.
        org.robolectric.shadows.ShadowChoreographer.setPaused(true)
        org.robolectric.shadows.ShadowChoreographer.setFrameDelay(java.time.Duration.ofMillis(16))
    }

    @org.junit.After
    fun noActivityContexts() { System.clearProperty("robolectric.createActivityContexts") }

    /**
     * At least one frame runs even for 0, and time rounds up to whole frames: 20 ms runs two, 800
     * ms runs 50.
     */
    override fun idle(ms: Long) {
        var left = ms
        do {
            super.idle(16)
            // Without this, changes made in one frame would not be measured before the next lookup
            // reads node sizes and positions.
            for (r in roots()) if (r.hasPendingMeasureOrLayout) r.measureAndLayoutForTest()
            left -= 16
        } while (left > 0)
    }

    override fun recreate(): MainActivity {
        val saved = android.os.Bundle()
        // The full teardown writes the saved-state bundle, as a configuration change would.
        controller.pause().stop().saveInstanceState(saved).destroy()
        // setup with the bundle creates, starts, restores and resumes the new activity from what
        // the old one saved.
        controller = org.robolectric.Robolectric.buildActivity(MainActivity::class.java).setup(saved)
        idle()
        return activity
    }

    private fun back() {
        activity.onBackPressedDispatcher.onBackPressed()
        idle(800)
    }

    private fun tab(label: String) {
        tap(node(label, exact = true))
        idle(800)
    }

    /** The colour a Text showing exactly [text] is drawn in (the last one on screen: the bar is drawn last). */
    private fun textColor(text: String): Color {
        // Unmerged nodes keep each Text's own semantics; this fails if no node shows exactly the
        // text.
        val n = nodes(merged = false).last { it.config.getOrNull(SemanticsProperties.Text)?.any { t -> t.text == text } == true }
        val out = mutableListOf<TextLayoutResult>()
        // The action fills the list with the text's current layout, whose input style holds the
        // colour actually applied.
        n.config[SemanticsActions.GetTextLayoutResult].action!!.invoke(out)
        return out.first().layoutInput.style.color
    }

    /**
     * True only for exactly On; off and indeterminate both read as not toggled.
     */
    private fun toggled(text: String) = node(text).config[SemanticsProperties.ToggleableState] == ToggleableState.On

    @Test
    fun onboardingStepsToHomeAndStaysDoneAfterRestart() {
        launch(onboarded = false)
        assertTrue(texts().toString(), has("这是易川"))
        // Three 下一步 taps walk the intro pages to the setup page.
        click("下一步"); click("下一步"); click("下一步")
        assertTrue(has("初始设置"))
        click("开始使用")
        idle(1000)
        assertFalse(has("这是易川") || has("初始设置"))
        assertTrue(texts().toString(), has("本机加密音频转换"))
        // The finished onboarding must stay hidden after a restart.
        restart()
        assertFalse(has("这是易川"))
        assertTrue(has("本机加密音频转换"))
    }

    @Test
    fun tabsByTapAndByDragOnTheBar() {
        launch()
        tab("工具"); assertTrue(has("玩机"))
        tab("主题"); assertTrue(has("深浅色"))
        tab("设置"); assertTrue(has("存储与缓存"))
        tab("首页"); assertTrue(has("本机加密音频转换"))
        // Press on 首页 and slide to 设置.
        val home = node("首页", exact = true)
        val settings = node("设置", exact = true)
        // Starts at the home tab's centre and moves by the offset between the two tabs' positions,
        // so it ends on the settings tab's centre when both are the same size.
        val from = Offset(home.size.width / 2f, home.size.height / 2f)
        drag(home, from, from + (settings.positionInRoot - home.positionInRoot))
        idle(800)
        assertTrue(texts().toString(), has("下载历史"))
    }

    @Test
    fun homeStorageRowOpensSettingsOnStoragePageEachTime() {
        launch()
        // Two rounds: the row must open the storage page again even though settings was left on
        // its home page.
        for (round in 1..2) {
            click("存储位置")
            idle(800)
            // The storage page alone, not the settings list that also shows 下载历史.
            assertTrue(texts().toString(), has("存储与缓存", exact = true) && !has("下载历史"))
            back()
            assertTrue(has("下载历史"))
            tab("首页")
        }
    }

    @Test
    fun themeModesPresetLiquidGlassAndRewatch() {
        launch()
        tab("主题")
        click("浅色", exact = true)
        // Light mode draws dark text, luminance below 0.5, and dark mode light text.
        assertTrue(textColor("始终使用浅色").luminance() < 0.5f)
        click("深色", exact = true)
        assertTrue(textColor("始终使用浅色").luminance() > 0.5f)
        click("浅色", exact = true)

        // Dynamic colour wins over a preset, so it is switched off first.
        if (toggled("动态取色")) click("动态取色")
        val before = textColor("主题")
        click("预设配色")
        click(PalettePreset.Blue.label)
        back()
        val after = textColor("主题")
        assertNotEquals(before, after)
        // The title colour must equal the preset's light primary colour.
        assertEquals(presetPrimaryColor(PalettePreset.Blue.seed!!, dark = false), after)

        val prefs = context.getSharedPreferences("yichuan", 0)
        assertTrue(toggled("液态玻璃"))
        // Each tap flips both the switch and the stored "liquid_glass"; the getBoolean defaults
        // are the opposite of what is expected, so a missing key fails too.
        click("液态玻璃"); assertFalse(toggled("液态玻璃") || prefs.getBoolean("liquid_glass", true))
        click("液态玻璃"); assertTrue(toggled("液态玻璃") && prefs.getBoolean("liquid_glass", false))

        // Replays onboarding, which can be closed without stepping through it.
        click("重看")
        assertTrue(has("这是易川"))
        click("关闭引导")
        idle(800)
        assertFalse(has("这是易川"))
    }

    @Test
    fun softDarkAndDynamicColourWinOverPreset() {
        launch()
        tab("主题")
        if (toggled("动态取色")) click("动态取色")
        click("预设配色")
        click(PalettePreset.Rose.label)
        back()
        val preset = textColor("主题")
        click("柔和黑暗")
        // Soft dark uses a fixed title colour in place of the preset's.
        assertEquals(Color(0xFF8FB4E8), textColor("主题"))
        click("浅色", exact = true)
        // Back in light mode the preset colour returns, and turning dynamic colour on replaces it
        // again.
        assertEquals(preset, textColor("主题"))
        click("动态取色")
        assertNotEquals(preset, textColor("主题"))
    }

    @Test
    fun toolsGroupsOpenToolBackAndRecreate() {
        launch()
        tab("工具")
        // The download and extract tools sit on the tab itself; the other groups are rows with a
        // tool count.
        for (t in listOf("下载", "链接下载", "提取", "去水印")) assertTrue(t, has(t, exact = true))
        for (g in listOf(ToolGroup.Practical, ToolGroup.Fun, ToolGroup.Power)) {
            // Each group row carries "<n> 项", n being the number of tools YichuanTool.of returns
            // for that group.
            assertTrue(node(g.label, exact = true).let { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == "${YichuanTool.of(g).size} 项" } })
        }
        click("趣味", exact = true)
        assertTrue(has("抛硬币骰子"))
        click("抛硬币骰子", exact = true)
        idle()
        assertTrue(has(YichuanTool.Dice.note) && !has("节拍器"))
        back()
        assertFalse(has(YichuanTool.Dice.note))
        // Back from a tool lands on the group's list with its 10-item count.
        assertTrue(has("10 项") && has("节拍器"))
        click("节拍器", exact = true)
        // The open tool must come back after recreation, and two backs lead out through the group
        // to the tab.
        recreate()
        assertTrue(texts().toString(), has(YichuanTool.Metronome.note))
        back()
        back()
        assertTrue(has("玩机") && has("去水印"))
    }

    @Test
    fun everyToolOpensFromToolsTab() {
        launch()
        tab("工具")
        for (tool in YichuanTool.entries) {
            // Tools outside the download and extract groups need one tap into their group and one
            // extra back out.
            val inGroup = tool.group != ToolGroup.Download && tool.group != ToolGroup.Extract
            if (inGroup) click(tool.group.label, exact = true)
            click(tool.label, exact = true)
            idle(500)
            assertTrue("${tool.name}: ${texts()}", has(tool.label, exact = true) && has(tool.note))
            back()
            if (inGroup) back()
            // Each round must end on the tools tab so the next tool starts from the same place.
            assertTrue("${tool.name} back: ${texts()}", has("玩机", exact = true))
        }
    }
}
