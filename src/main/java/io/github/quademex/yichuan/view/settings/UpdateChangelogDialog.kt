package io.github.quademex.yichuan.view.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import io.github.quademex.yichuan.data.ReleaseInfo
import io.github.quademex.yichuan.data.ReleaseNotes
import io.github.quademex.yichuan.data.parseReleaseNotes

/**
 * 更新日志弹窗：新版的 tag 与解析后的 release notes。
 * 给了 [onUpdate] 时多一个「下载并安装」：先开始下载，再回调 [onUpdate]。
 */
@Composable
fun UpdateChangelogDialog(
    info: ReleaseInfo,
    onDismiss: () -> Unit = {},
    onUpdate: (() -> Unit)? = null,
    onClose: () -> Unit = onDismiss,
) {
    val context = LocalContext.current
    val notes = remember(info.notes) { parseReleaseNotes(info.notes) }
    val onDownload = rememberDownloadStarter(context)
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text("新版本 ${info.tag}") },
        text = {
            Column(Modifier.heightIn(max = 380.dp).verticalScroll(rememberScrollState())) {
                ReleaseNotesBody(notes)
            }
        },
        confirmButton = {
            if (onUpdate != null) {
                TextButton(onClick = {
                    onDownload()
                    onUpdate()
                }) { Text("下载并安装") }
            } else {
                TextButton(onClick = onClose) { Text("关闭") }
            }
        },
        dismissButton = if (onUpdate != null) {
            { TextButton(onClick = onClose) { Text("稍后") } }
        } else null,
    )
}

/** release notes 的分组：可选标题 + 逐条项目；没有内容时给一句说明。 */
@Composable
internal fun ReleaseNotesBody(notes: ReleaseNotes) {
    if (notes.isEmpty()) {
        Text(
            "这个版本没有写更新说明",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        return
    }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        for (section in notes.sections) {
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                section.title?.let {
                    Text(it, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
                }
                for (item in section.items) {
                    Text("• $item", style = MaterialTheme.typography.bodyMedium)
                }
            }
        }
    }
}
