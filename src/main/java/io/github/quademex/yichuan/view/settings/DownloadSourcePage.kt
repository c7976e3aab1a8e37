/*
 * Renders the download-source settings screen: a radio list of every DownloadSourceMode plus two
 * rows that open editors for the proxy prefix and the mirror list. All choices are read from and
 * written straight to the shared YichuanSettings taken from the composition local, so a save takes
 * effect immediately. Three boolean flags decide which of the three dialogs is shown. Selecting
 * Mirror goes through a confirmation dialog until the user has acknowledged it once; every other
 * mode is applied on click.
 */
package io.github.quademex.yichuan.view.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import io.github.quademex.yichuan.data.DownloadSourceMode
import io.github.quademex.yichuan.data.YichuanSettings
import io.github.quademex.yichuan.data.mirrorPrefixes
import io.github.quademex.yichuan.view.common.YichuanScreen
import kotlin.text.trim

/**
 * 下载源页：选择下载源模式，并分别维护自建加速前缀与镜像列表。
 * 模式即时生效；首次选择镜像模式前需确认风险。
 */
@Composable
fun DownloadSourcePage(onBack: () -> Unit) {
    // The same settings object is read while drawing and written from click handlers and dialog
    // buttons, so the page needs no state of its own beyond the dialog flags.
    val settings = YichuanSettings.Local.current
    // The flags use plain remember, so an open dialog closes if the activity is recreated.
    var showModeDialog by remember { mutableStateOf(false) }
    var showProxyDialog by remember { mutableStateOf(false) }
    var showMirrorsDialog by remember { mutableStateOf(false) }

    YichuanScreen(
        title = "下载源",
        navigationIcon = {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
            }
        },
    ) {
        // One row per enum entry, in declaration order; the whole row is the click target.
        for (mode in DownloadSourceMode.entries) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable {
                        // Mirror is only applied directly once mirrorAcknowledged is true; before
                        // that the click just opens the confirmation, leaving the current mode
                        // unchanged.
                        if (mode == DownloadSourceMode.Mirror && !settings.mirrorAcknowledged) {
                            showModeDialog = true
                        } else {
                            settings.downloadSourceMode = mode
                        }
                    }
                    .padding(vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A null onClick makes the radio button display-only, so clicks go through the
                // row's handler and the mirror check above.
                RadioButton(selected = settings.downloadSourceMode == mode, onClick = null)
                Text(mode.label, style = MaterialTheme.typography.bodyLarge, modifier = Modifier.padding(start = 8.dp))
            }
        }

        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        // A blank prefix, including one that was whitespace before trimming on save, is shown as
        // 未设置.
        SettingRow("自建加速", settings.proxyPrefix.ifBlank { "未设置" }) { showProxyDialog = true }
        // The count is the size of the list mirrorPrefixes builds from the stored text, not the
        // number of lines the user typed.
        SettingRow("镜像", mirrorPrefixes(settings.mirrors).size.toString() + " 个") { showMirrorsDialog = true }
    }

    // Cancelling or dismissing leaves both the flag and the mode untouched; confirming sets the
    // flag first, so later Mirror clicks apply without asking.
    if (showModeDialog) {
        AlertDialog(
            onDismissRequest = { showModeDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    settings.mirrorAcknowledged = true
                    settings.downloadSourceMode = DownloadSourceMode.Mirror
                    showModeDialog = false
                }) { Text("我已了解风险") }
            },
            dismissButton = { TextButton(onClick = { showModeDialog = false }) { Text("取消") } },
            title = { Text("使用镜像加速") },
            text = {
                Text("镜像加速使用第三方公共镜像来加速 GitHub，速度可能提升，但无法保证安全与稳定。请仅在普通直连速度真的无法接受时使用。")
            },
        )
    }

    if (showProxyDialog) {
        // The draft is seeded from the stored prefix each time the dialog opens, because the state
        // leaves composition when the dialog closes; rememberSaveable keeps the typed text across
        // configuration changes while it is open.
        var text by rememberSaveable { mutableStateOf(settings.proxyPrefix) }
        // The empty dismiss handler means tapping outside or pressing back does nothing; only Save
        // or Cancel close it, and Cancel throws the draft away.
        AlertDialog(
            onDismissRequest = {},
            confirmButton = {
                TextButton(onClick = {
                    settings.proxyPrefix = text.trim()
                    showProxyDialog = false
                }) { Text("保存") }
            },
            dismissButton = { TextButton(onClick = { showProxyDialog = false }) { Text("取消") } },
            title = { Text("自建加速") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    OutlinedTextField(
                        value = text,
                        onValueChange = { text = it },
                        placeholder = { Text("前缀") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Text(
                        "格式为「前缀 + 原始地址」；留空则不使用。",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            },
        )
    }

    if (showMirrorsDialog) {
        // Same draft pattern as the proxy dialog, but the text is saved exactly as typed, without
        // trimming.
        var text by rememberSaveable { mutableStateOf(settings.mirrors) }
        // Like the proxy dialog, this one ignores outside taps and back presses.
        AlertDialog(
            onDismissRequest = {},
            confirmButton = {
                TextButton(onClick = {
                    settings.mirrors = text
                    showMirrorsDialog = false
                }) { Text("保存") }
            },
            dismissButton = { TextButton(onClick = { showMirrorsDialog = false }) { Text("取消") } },
            title = { Text("镜像") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    OutlinedTextField(
                        value = text,
                        onValueChange = { text = it },
                        placeholder = { Text("镜像列表") },
                        minLines = 3,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Text(
                        "每行一个前缀；留空时使用默认两项。",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    // Resetting only replaces the draft; nothing is stored until Save is pressed.
                    // trimIndent strips the shared leading indentation and the first and last
                    // blank lines, leaving one prefix per line.
                    TextButton(onClick = {
                        text = """
                            https://gh-proxy.com/
                            https://ghfast.top/
                            https://gh-proxy.org/
                        """.trimIndent()
                    }) { Text("重置为默认") }
                }
            },
        )
    }
}

/**
 * A full-width clickable row with a label on the left and a single-line value on the right, used
 * for the two editor entries.
 */
@Composable
private fun SettingRow(
    label: String,
    value: String,
    onClick: () -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1 lets the label take the leftover width, so a long value is ellipsized rather
        // than pushing the label off screen.
        Text(label, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
        Text(value, maxLines = 1, overflow = TextOverflow.Ellipsis, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(start = 8.dp))
    }
}
