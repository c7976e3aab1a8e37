package io.github.quademex.yichuan

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import io.github.quademex.yichuan.data.UpdateChecker
import org.robolectric.RuntimeEnvironment
import stubs.ReleaseServer
import java.io.File

/**
 * The start (README): launches MainActivity under Robolectric with native graphics and writes
 * PNGs of what shows to target/: the first screen, then each of the four tabs.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartApp : AppTest() {
    private fun shot(name: String) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("wrote target/$name.png")
    }

    @Test
    fun start() {
        // Robolectric's native canvas can't run the glass lens shader: the app's own plain bar.
        org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("yichuan", 0)
            .edit().putBoolean("liquid_glass", false).commit()
        // The releases stand-in holds one release at the app's own version: the check says up to date.
        val releases = ReleaseServer(UpdateChecker.REPO).start()
        releases.add("v" + UpdateChecker.localVersionName(RuntimeEnvironment.getApplication()))
        System.setProperty(UpdateChecker.API_BASE_PROPERTY, releases.base)
        launch(onboarded = false)
        idle(1500)
        shot("0-first-screen")
        click("关闭")
        idle(1500)
        for ((i, tab) in listOf("首页", "工具", "主题", "设置").withIndex()) {
            tap(node(tab, exact = true))
            idle(1500)
            shot("${i + 1}-$tab")
        }
        releases.stop()
    }
}
