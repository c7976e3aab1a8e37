/*
 * Launches the app, checks all four bottom-bar tabs are shown, and opens the tools tab to find its
 * practical group.
 */
package io.github.quademex.yichuan

import org.junit.Assert.assertTrue
import org.junit.Test

class StartTest : AppTest() {
    @Test
    fun startsWithBottomBarAndOpensTools() {
        launch()
        for (tab in listOf("首页", "工具", "主题", "设置")) assertTrue(tab, has(tab, exact = true))
        tap(node("工具", exact = true))
        idle(1000)
        assertTrue(texts().toString(), has("实用"))
    }
}
