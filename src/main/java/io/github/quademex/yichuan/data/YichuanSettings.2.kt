package io.github.quademex.yichuan.data

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

/** Splits raw mirror text on newlines, commas and spaces into trimmed, non-empty, distinct entries. */
internal fun mirrorPrefixes(raw: String): List<String> =
    raw.split('\n', ',', ' ').map { it.trim() }.filter { it.isNotEmpty() }.distinct()

/** Remembers a [YichuanSettings] bound to the application context. */
@Composable
fun rememberYichuanSettings(): YichuanSettings {
    // Application context so the remembered settings never hold an Activity; as the remember key,
    // it keeps one instance.
    val context = LocalContext.current.applicationContext
    return remember(context) { YichuanSettings.create(context) }
}
