/*
 * Shows a download screen where the user enters a link, picks a connection count and a source
 * plan, queues the download with DownloadRunner and watches its shared task list. The link, count
 * and plan live in local Compose state; the count and plan start from the settings, and only the
 * plan is written back. DownloadRunner.tasks drives the task cards. Adding or resuming a task is
 * followed by DownloadService.start. The private helpers read the clipboard, open a finished file
 * through an ACTION_VIEW intent, and format status lines and byte sizes.
 */
package io.github.quademex.yichuan.view.tools.detail

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import io.github.quademex.yichuan.data.DownloadSourceMode
import io.github.quademex.yichuan.data.DownloadSources
import io.github.quademex.yichuan.data.DownloadTask
import io.github.quademex.yichuan.data.YichuanSettings
import io.github.quademex.yichuan.view.tools.DownloadRunner
import io.github.quademex.yichuan.view.tools.DownloadService
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 下载工具：填链接、选连接数和方案，排队下载并显示任务。
 */
@Composable
fun DownloadToolScreen() {
    val context = LocalContext.current
    val settings = YichuanSettings.Local.current
    // Every new emission of the runner's task list recomposes the screen. No local copy is kept,
    // so the cards always show the runner's current state.
    val tasks by DownloadRunner.tasks.collectAsState()

    var url by remember { mutableStateOf("") }
    // The value is seeded from settings once, because remember has no key. Picking a chip changes
    // only this local value and never writes it back to settings.
    var threads by remember { mutableStateOf(settings.downloadThreads) }
    // The stored mode is turned into a plan by initialPlan, so a saved Proxy mode opens with the
    // Auto chip selected.
    var selectedPlan by remember { mutableStateOf(initialPlan(settings.downloadSourceMode)) }

    // The Unit key makes this run once each time the screen enters composition. The loading call
    // runs on Dispatchers.IO so it does not block the main thread.
    LaunchedEffect(Unit) {
        withContext(Dispatchers.IO) { ensureDownloadRunnerLoaded(context) }
    }

    Column(verticalArrangement = Arrangement.spacedBy(13.dp)) {
        OutlinedTextField(
            value = url,
            onValueChange = { url = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("粘贴下载链接") },
            maxLines = 4,
            minLines = 2,
        )

        // 连接数预设
        Text(
            "连接数",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // A chip counts as selected only when its value equals threads. If the saved count is
            // not one of the choices, no chip looks selected, but that count is still passed to
            // add.
            YichuanSettings.DOWNLOAD_THREAD_CHOICES.forEach { n ->
                FilterChip(
                    selected = threads == n,
                    onClick = { threads = n },
                    label = { Text("$n") },
                )
            }
        }
        // 连接数达到 32 条及以上时提示限流的代价
        if (threads >= 32) {
            Text(
                "超过 32 条时多数站点会按来源 IP 限流，直连大文件才通常更快。",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }

        // 下载方案
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text("下载方案", style = MaterialTheme.typography.bodyMedium)
                Text(
                    selectedPlan.hint,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The chips appear in enum declaration order. A tap stores plan.mode in settings right
            // away, so the choice is saved even if no download is started.
            DownloadPlan.entries.forEach { plan ->
                FilterChip(
                    selected = selectedPlan == plan,
                    onClick = {
                        selectedPlan = plan
                        // 选方案顺手记下来，下次打开就是同一个默认值
                        settings.downloadSourceMode = plan.mode
                    },
                    label = { Text(plan.label) },
                )
            }
        }

        // 不直连时会经过第三方，把风险说明在按钮上方
        if (selectedPlan != DownloadPlan.Direct) {
            Text(
                "走镜像时下载会经过第三方镜像站，对方能看到你的 IP 与下载时间。",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }

        // 链接不是 GitHub 时三种方案没有区别
        val mirrorable = remember(url) { DownloadSources.isMirrorable(url) }
        // The note appears only when all three conditions hold: a non-Direct plan, a non-blank
        // link and a host that is not mirrorable. Because isMirrorable is remembered with url as
        // its key, it is computed again only when the text changes.
        if (selectedPlan != DownloadPlan.Direct && url.isNotBlank() && !mirrorable) {
            Text(
                "这个地址不在 GitHub，三种方案对它是同一件事。",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The clipboard text is trimmed first. Empty or whitespace-only text shows a toast and
            // leaves the field as it is; otherwise it replaces the whole field.
            TextButton(onClick = {
                val clip = readClipboard(context).trim()
                if (clip.isEmpty()) {
                    Toast.makeText(context, "剪贴板是空的", Toast.LENGTH_SHORT).show()
                } else {
                    url = clip
                }
            }) { Text("粘贴") }
            Spacer(Modifier.weight(1f))
            // The button is enabled only for a non-blank link, but url is passed to add without
            // trimming. When add returns true the service is started; when it returns false the
            // already-in-list toast is shown.
            Button(
                onClick = {
                    val added = DownloadRunner.add(
                        context,
                        url,
                        threads,
                        selectedPlan.mirror,
                        selectedPlan.directFirst,
                    )
                    if (added) {
                        DownloadService.start(context)
                    } else {
                        Toast.makeText(context, "这条链接已经在列表里", Toast.LENGTH_SHORT).show()
                    }
                },
                enabled = url.isNotBlank(),
            ) { Text("下载") }
        }

        // 任务列表
        if (tasks.isEmpty()) {
            Text(
                "还没有任务。下载会在后台继续，回来这里看进度。",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        } else {
            // Every task gets its own card in list order. onToggle picks its action from the
            // task's status at the moment of the tap: RUNNING pauses, PAUSED and FAILED resume and
            // then start the service the same way a new task does, and DONE does nothing.
            tasks.forEach { task ->
                TaskCard(
                    task = task,
                    onToggle = {
                        when (task.status) {
                            DownloadTask.Status.RUNNING -> DownloadRunner.pause(context, task.id)
                            DownloadTask.Status.PAUSED, DownloadTask.Status.FAILED -> {
                                DownloadRunner.resume(context, task.id)
                                DownloadService.start(context)
                            }
                            DownloadTask.Status.DONE -> Unit
                        }
                    },
                    onRemove = { DownloadRunner.remove(context, task.id) },
                    onOpen = { openSaved(context, task) },
                )
            }
            // The clear button appears once at least one task is finished or has failed. It is
            // hidden when every task is still running or paused.
            if (tasks.any { it.finished || it.status == DownloadTask.Status.FAILED }) {
                TextButton(
                    onClick = { DownloadRunner.clearFinished(context) },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("清除已结束") }
            }
        }
    }
}

/**
 * The card keeps no state of its own. Each button only calls the callback it was given, and the
 * parent decides what a tap means.
 */
@Composable
private fun TaskCard(
    task: DownloadTask,
    onToggle: () -> Unit,
    onRemove: () -> Unit,
    onOpen: () -> Unit,
) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // 文件名只占一行，放不下就省略
            Text(
                task.fileName,
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Once a task is DONE its bar is hidden. The progress lambda reads task.fraction when
            // the bar draws.
            if (task.status != DownloadTask.Status.DONE) {
                LinearProgressIndicator(
                    progress = { task.fraction },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            Text(
                statusText(task),
                style = MaterialTheme.typography.labelSmall,
                color = if (task.status == DownloadTask.Status.FAILED) {
                    MaterialTheme.colorScheme.error
                } else {
                    MaterialTheme.colorScheme.onSurfaceVariant
                },
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // The three labelled buttons all call the same onToggle, so the label only has to
                // match the action the parent picks for that status.
                when (task.status) {
                    DownloadTask.Status.RUNNING ->
                        TextButton(onClick = onToggle) { Text("暂停") }
                    DownloadTask.Status.PAUSED ->
                        TextButton(onClick = onToggle) { Text("继续") }
                    DownloadTask.Status.FAILED ->
                        TextButton(onClick = onToggle) { Text("重试") }
                    DownloadTask.Status.DONE -> Unit
                }
                // The open or install button appears only for a finished task that has a recorded
                // URI. Its label uses the same suffix test that openSaved uses to pick the MIME
                // type.
                if (task.status == DownloadTask.Status.DONE && task.savedUri.isNotBlank()) {
                    TextButton(onClick = onOpen) {
                        Text(if (isInstallPackage(task.fileName)) "安装" else "打开")
                    }
                }
                Spacer(Modifier.weight(1f))
                TextButton(onClick = onRemove) { Text("移除") }
            }
        }
    }
}

/**
 * Returns "" when there is no clipboard service, no primary clip or a clip with zero items. Only
 * the first item is read, and coerceToText turns non-text items into text.
 */
private fun readClipboard(context: Context): String {
    val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
    val clip = cm?.primaryClip?.takeIf { it.itemCount > 0 } ?: return ""
    return clip.getItemAt(0)?.coerceToText(context)?.toString() ?: ""
}

private fun openSaved(context: Context, task: DownloadTask) {
    // A blank savedUri makes the function return without showing anything.
    val uri = task.savedUri.takeIf { it.isNotBlank() }?.let(Uri::parse) ?: return
    val install = isInstallPackage(task.fileName)
    // 安装包按安装包类型交给安装器，其余按记录的类型打开
    val type = if (install) "application/vnd.android.package-archive"
        else task.mime.ifBlank { "application/octet-stream" }
    // If startActivity throws, for example when no app handles the intent, the failure is caught
    // and turned into a toast. FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read the
    // saved URI.
    runCatching {
        context.startActivity(
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, type)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
        )
    }.onFailure {
        Toast.makeText(
            context,
            if (install) "没有可用的安装器" else "没有能打开它的应用",
            Toast.LENGTH_SHORT,
        ).show()
    }
}

/** 按文件名后缀判断是不是安装包 */
private fun isInstallPackage(fileName: String): Boolean {
    // Only the part after the last slash is tested, in lower case with Locale.US, so "dl/App.XAPK"
    // becomes "app.xapk" and matches ".xapk".
    val name = fileName.substringAfterLast('/').lowercase(Locale.US)
    return INSTALL_SUFFIXES.any { name.endsWith(it) }
}

private val INSTALL_SUFFIXES = listOf(".apk", ".apks", ".apkm", ".xapk", ".apkx")

private fun statusText(task: DownloadTask): String {
    // The conversion truncates, so a fraction of 0.999 shows 99%, and 100% shows only when the
    // fraction is exactly 1.0.
    val pct = (task.fraction * 100).toInt()
    return when (task.status) {
        DownloadTask.Status.RUNNING -> buildString {
            // A total of zero or less means the size is unknown, so only the downloaded bytes are
            // shown. For example, fraction 0.5, done 5 MiB, total 10 MiB and speed 2.34 give "50%
            // · 5.0 MB/10.0 MB · 2.3 MB/s".
            if (task.total > 0) {
                append(pct)
                append('%')
                append(" · ")
                append(humanSize(task.done))
                append('/')
                append(humanSize(task.total))
            } else {
                append(humanSize(task.done))
            }
            // Speeds of 0.05 MB/s or less are left out, so a reading that would print as "0.0
            // MB/s" or "0.1 MB/s" does not appear.
            if (task.speedMbPerSec > 0.05) {
                append(" · ")
                append(String.format(Locale.US, "%.1f MB/s", task.speedMbPerSec))
            }
        }
        DownloadTask.Status.PAUSED -> {
            if (task.total > 0) {
                "已暂停 · $pct% · ${humanSize(task.done)}/${humanSize(task.total)}"
            } else {
                "已暂停 · ${humanSize(task.done)}"
            }
        }
        // When the task has no error text, a generic failure message is shown instead.
        DownloadTask.Status.FAILED -> task.error.ifBlank { "下载失败" }
        // The saved name is shown when it is known; otherwise the line reads as plain done.
        DownloadTask.Status.DONE -> {
            if (task.savedName.isNotBlank()) "已保存 · ${task.savedName}" else "已完成"
        }
    }
}

private fun humanSize(bytes: Long): String {
    // Zero and negative byte counts both print as "0 B".
    if (bytes <= 0) return "0 B"
    val units = arrayOf("B", "KB", "MB", "GB")
    var v = bytes.toDouble()
    var i = 0
    // The value is divided by 1024 until it drops below 1024 or the unit reaches GB. For example,
    // 1536 gives "1.5 KB", and 5 TiB stays at "5120.0 GB".
    while (v >= 1024 && i < units.lastIndex) {
        v /= 1024
        i++
    }
    // Counts under 1024 print as the exact integer, with no decimal.
    return if (i == 0) "$bytes ${units[0]}"
        else String.format(Locale.US, "%.1f %s", v, units[i])
}

/** 把保存的下载方式换成对应的方案 */
private fun initialPlan(mode: DownloadSourceMode): DownloadPlan = when (mode) {
    // The mapping is the inverse of DownloadPlan.mode, so a saved mode and the chip it selects
    // stay paired: Proxy matches Auto.
    DownloadSourceMode.Direct -> DownloadPlan.Direct
    DownloadSourceMode.Proxy -> DownloadPlan.Auto
    DownloadSourceMode.Mirror -> DownloadPlan.Mirror
}

/**
 * The selected chip's mode is written to settings through this property, and initialPlan maps it
 * back to the same plan on the next visit.
 */
private val DownloadPlan.mode: DownloadSourceMode
    get() = when (this) {
        DownloadPlan.Direct -> DownloadSourceMode.Direct
        DownloadPlan.Auto -> DownloadSourceMode.Proxy
        DownloadPlan.Mirror -> DownloadSourceMode.Mirror
    }
