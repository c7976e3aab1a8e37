/*
 * Starts the app's only activity. On every onCreate, including recreation after a configuration
 * change, it turns on edge-to-edge drawing and calls PlaybackController.init and
 * LauncherIcon.ensureSingleEntry with the application context, all before any UI exists. It then
 * sets MainScreen as the content, themed from the settings that rememberYichuanSettings returns.
 */
package io.github.quademex.yichuan

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import io.github.quademex.yichuan.audio.PlaybackController
import io.github.quademex.yichuan.data.LauncherIcon
import io.github.quademex.yichuan.data.rememberYichuanSettings
import io.github.quademex.yichuan.ui.theme.YichuanTheme
import io.github.quademex.yichuan.view.main.MainScreen

/** The app's single activity: the Compose root under [YichuanTheme]. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        PlaybackController.init(applicationContext)
        LauncherIcon.ensureSingleEntry(applicationContext)
        setContent {
            YichuanTheme(rememberYichuanSettings()) { MainScreen() }
        }
    }
}
