/*
 * Draws the app update settings page from the state flow that UpdateRunner exposes. Each phase of
 * that state gets its own section, and that section's buttons call back into UpdateRunner to
 * check, download, cancel, retry the install or discard the download. Three effects run outside of
 * drawing. One opens the changelog once for each newly found tag. One resets state and starts a
 * check when the page opens. One resumes an interrupted install when the activity returns to the
 * foreground. Below the status card are a thread-count picker, a download-source row and two cards
 * that open other screens through callbacks.
 */
package io.github.quademex.yichuan.view.settings

import android.content.Context
import android.widget.Toast
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import io.github.quademex.yichuan.data.AppVersion
import io.github.quademex.yichuan.data.UpdateChecker
import io.github.quademex.yichuan.data.UpdateFailureKind
import io.github.quademex.yichuan.data.YichuanSettings
import io.github.quademex.yichuan.ui.loading.RingSize
import io.github.quademex.yichuan.ui.loading.YichuanIndeterminateRing
import io.github.quademex.yichuan.ui.loading.smoothProgress
import io.github.quademex.yichuan.view.home.humanBytes
import io.github.quademex.yichuan.view.settings.ComposableSingletonsUpdatePage.backgroundLabel
import io.github.quademex.yichuan.view.settings.ComposableSingletonsUpdatePage.cancelLabel
import io.github.quademex.yichuan.view.settings.ComposableSingletonsUpdatePage.cancelledDiscardLabel
import io.github.quademex.yichuan.view.settings.ComposableSingletonsUpdatePage.cancelledRetryLabel
import io.github.quademex.yichuan.view.settings.ComposableSingletonsUpdatePage.changelogLabel
import io.github.quademex.yichuan.view.settings.ComposableSingletonsUpdatePage.checkAgainLabel
import io.github.quademex.yichuan.view.settings.ComposableSingletonsUpdatePage.confirmLabel
import io.github.quademex.yichuan.view.settings.ComposableSingletonsUpdatePage.downloadLabel
import io.github.quademex.yichuan.view.settings.ComposableSingletonsUpdatePage.downloadThreadsTitle
import io.github.quademex.yichuan.view.settings.ComposableSingletonsUpdatePage.failedActionLabel
import io.github.quademex.yichuan.view.settings.ComposableSingletonsUpdatePage.failedCloseLabel
import io.github.quademex.yichuan.view.settings.ComposableSingletonsUpdatePage.openReleaseLabel
import io.github.quademex.yichuan.view.settings.ComposableSingletonsUpdatePage.permissionCloseLabel
import io.github.quademex.yichuan.view.settings.ComposableSingletonsUpdatePage.permissionSettingsLabel
import io.github.quademex.yichuan.view.settings.ComposableSingletonsUpdatePage.signatureCloseLabel
import io.github.quademex.yichuan.view.settings.ComposableSingletonsUpdatePage.versionMismatchLabel
import io.github.quademex.yichuan.view.settings.UpdateRunner.Phase
import java.util.Locale

// Fixed labels used by the update page's buttons and headers.
object ComposableSingletonsUpdatePage {
    /**
     * Each label is a stored lambda, not a composable function, so every recomposition passes the
     * same instance. Most have a RowScope receiver, so they can be called directly inside a
     * TextButton's content slot.
     */
    internal val checkAgainLabel: @Composable RowScope.() -> Unit = { Text("检查更新") }

    internal val confirmLabel: @Composable RowScope.() -> Unit = { Text("关闭") }

    internal val downloadThreadsTitle: @Composable () -> Unit = { Text("下载线程") }

    internal val changelogLabel: @Composable RowScope.() -> Unit = { Text("本次更新") }

    internal val downloadLabel: @Composable RowScope.() -> Unit = { Text("下载并安装") }

    internal val backgroundLabel: @Composable RowScope.() -> Unit = { Text("后台下载") }

    internal val cancelLabel: @Composable RowScope.() -> Unit = { Text("取消") }

    internal val signatureCloseLabel: @Composable RowScope.() -> Unit = { Text("关闭") }

    internal val permissionCloseLabel: @Composable RowScope.() -> Unit = { Text("关闭") }

    internal val permissionSettingsLabel: @Composable RowScope.() -> Unit = { Text("去授权") }

    internal val cancelledRetryLabel: @Composable RowScope.() -> Unit = { Text("继续下载") }

    internal val cancelledDiscardLabel: @Composable RowScope.() -> Unit = { Text("放弃") }

    internal val versionMismatchLabel: @Composable RowScope.() -> Unit = { Text("重新检查") }

    internal val failedCloseLabel: @Composable RowScope.() -> Unit = { Text("关闭") }

    internal val openReleaseLabel: @Composable RowScope.() -> Unit = { Text("用浏览器") }

    internal val failedActionLabel: @Composable RowScope.() -> Unit = { Text("重试") }
}

@Composable
fun UpdatePage(
    modifier: Modifier = Modifier,
    onBack: () -> Unit,
    onOpenDownloadTest: () -> Unit = {},
    onOpenReleaseHistory: () -> Unit = {},
    onOpenDownloadSource: () -> Unit = {},
) {
    val context = LocalContext.current
    val state by UpdateRunner.state.collectAsState()
    // This is computed once per time the page enters composition and is not re-read on
    // recomposition. For example, name 1.4.0 and code 140 give "1.4.0（140）".
    val currentVersion = remember {
        val name = UpdateChecker.localVersionName(context)
        val code = UpdateChecker.localVersionCode(context)
        "$name（$code）"
    }
    val activity = LocalActivity.current
    // If the activity is not a LifecycleOwner, this stays null and the resume observer below is
    // never registered.
    val lifecycleOwner = activity as? LifecycleOwner

    val settings = YichuanSettings.Local.current
    var showChangelog by remember { mutableStateOf(false) }
    var showThreadsDialog by remember { mutableStateOf(false) }

    // 发现新版本 → 自动弹一次更新日志（按 tag 去重）
    val infoTag = state.info?.tag
    // The effect is keyed on both the phase and the tag. It reruns when a check lands on Available
    // and also when a later check finds a different tag while already in Available.
    LaunchedEffect(state.phase, infoTag) {
        // 当前版本不低于已阅日志的版本 → 静默清除
        val seen = settings.lastSeenChangelogTag
        // This clears the stored tag only when both strings parse and the installed version is at
        // least the stored one. After installing the release whose changelog was seen, the record
        // resets, so a newer release will prompt again.
        if (seen.isNotEmpty()) {
            val seenV = AppVersion.parse(seen)
            val currentV = AppVersion.parse(UpdateChecker.localVersionName(context))
            if (seenV != null && currentV != null && currentV.compareTo(seenV) >= 0) {
                settings.lastSeenChangelogTag = ""
            }
        }
        if (state.phase == Phase.Available) {
            val info = state.info ?: return@LaunchedEffect
            // A release without a tag never opens the dialog automatically, because there is
            // nothing to remember it by.
            val tag = info.tag ?: return@LaunchedEffect
            // Writing the tag before showing the dialog means the changelog opens once per tag,
            // even if the page is recomposed or revisited while the phase stays Available.
            if (tag != settings.lastSeenChangelogTag) {
                settings.lastSeenChangelogTag = tag
                showChangelog = true
            }
        }
    }

    // 进入页面 → 重置下载瞬态
    LaunchedEffect(Unit) {
        // The transient reset comes first so that the snapshot read next reflects it, and the
        // branch below decides from that reset state.
        UpdateRunner.resetTransient()
        // 已获安装权限则重新拉起安装；空闲时自动检查
        val snap = UpdateRunner.state.value
        // The user may have granted the install permission in system settings while away. If so,
        // the install is retried instead of leaving the failure on screen.
        if (snap.phase == Phase.Failed && snap.failure?.kind == UpdateFailureKind.INSTALL_PERMISSION &&
            context.packageManager.canRequestPackageInstalls()
        ) {
            UpdateRunner.retryInstall(context)
        } else if (snap.phase == Phase.Idle) {
            UpdateRunner.check(context)
        }
    }

    // 回到前台时：安装中断则恢复；已获安装权限则继续安装
    DisposableEffect(lifecycleOwner, context) {
        // With no lifecycle owner, the effect returns an empty dispose block and never observes
        // resume events.
        val owner = lifecycleOwner ?: return@DisposableEffect onDispose {}
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                val snap = UpdateRunner.state.value
                when {
                    // Resuming while still Installing means the system installer was left without
                    // finishing. The runner is asked to recover from that cancelled install.
                    snap.phase == Phase.Installing -> UpdateRunner.recoverFromCancelledInstall()
                    // This repeats the entry-time permission check for the case where the page
                    // stays open while the user visits system settings and comes back.
                    snap.phase == Phase.Failed &&
                        snap.failure?.kind == UpdateFailureKind.INSTALL_PERMISSION &&
                        context.packageManager.canRequestPackageInstalls() -> UpdateRunner.retryInstall(context)
                }
            }
        }
        owner.lifecycle.addObserver(observer)
        // Removing the observer on dispose stops resume callbacks from driving UpdateRunner after
        // the page leaves composition, or after the owner or context key changes.
        onDispose { owner.lifecycle.removeObserver(observer) }
    }

    Card(modifier.fillMaxWidth()) {
        Column(
            Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            InfoRow("当前版本", currentVersion)

            // Idle draws nothing. Checking and Verifying show a spinning ring, and Installing
            // shows plain text.
            when (state.phase) {
                Phase.Idle -> Unit
                Phase.Checking -> StatusLine("检查中…", busy = true)
                Phase.UpToDate -> {
                    StatusLine("已是最新")
                    ActionRow {
                        TextButton({ UpdateRunner.check(context) }) { checkAgainLabel() }
                    }
                }
                Phase.Available -> AvailableSection(state, context) { showChangelog = true }
                Phase.Downloading -> DownloadingSection(state, context, onBack)
                Phase.Verifying -> StatusLine("正在校验安装包…", busy = true)
                Phase.Installing -> StatusLine("准备安装…")
                Phase.Failed -> FailedSection(state, context, onBack)
            }

            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)

            // 下载线程
            Row(
                Modifier.fillMaxWidth()
                    .clickable(onClick = { showThreadsDialog = true })
                    .padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The row opens the picker dialog rather than editing in place. The value on the
                // right is read from settings on every recomposition.
                Text("下载线程", style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
                Text(settings.downloadThreads.toString(), style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // 下载源
            Row(
                Modifier.fillMaxWidth()
                    .clickable(onClick = onOpenDownloadSource)
                    .padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("下载源", style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
                Text(settings.downloadSourceMode.label, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }

    // Picking a row writes the setting and closes the dialog in one tap. The confirm button only
    // closes it.
    if (showThreadsDialog) {
        AlertDialog(
            onDismissRequest = { showThreadsDialog = false },
            confirmButton = {
                TextButton(onClick = { showThreadsDialog = false }) { confirmLabel() }
            },
            title = { downloadThreadsTitle() },
            text = {
                Column(
                    Modifier
                        .heightIn(max = 380.dp)
                        .verticalScroll(rememberScrollState()),
                ) {
                    YichuanSettings.DOWNLOAD_THREAD_CHOICES.forEach { value ->
                        Row(
                            Modifier.fillMaxWidth()
                                .clickable {
                                    settings.downloadThreads = value
                                    showThreadsDialog = false
                                }
                                .padding(vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            RadioButton(
                                selected = settings.downloadThreads == value,
                                onClick = null,
                            )
                            Text(
                                value.toString(),
                                modifier = Modifier.padding(start = 8.dp),
                                style = MaterialTheme.typography.bodyLarge,
                            )
                            // Two tiers of warning: values from 32 up to 63 get the milder
                            // rate-limit hint, and 64 or more gets the stronger one. Smaller
                            // values show no hint.
                            if (value >= 32) {
                                val hint = if (value >= 64) "· 易被站点限流" else "· 站点可能限流"
                                Text(
                                    hint,
                                    modifier = Modifier.padding(start = 8.dp),
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                        }
                    }
                }
            },
        )
    }

    // ── 下载测试入口 ──
    Card(modifier.fillMaxWidth()) {
        Row(
            Modifier.fillMaxWidth()
                .clickable(onClick = onOpenDownloadTest)
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("下载测试", style = MaterialTheme.typography.bodyLarge, modifier = Modifier.weight(1f))
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = MaterialTheme.colorScheme.outline)
        }
    }

    // ── 更新日志入口 ──
    Card(modifier.fillMaxWidth()) {
        Row(
            Modifier.fillMaxWidth()
                .clickable(onClick = onOpenReleaseHistory)
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("更新日志", style = MaterialTheme.typography.bodyLarge, modifier = Modifier.weight(1f))
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = MaterialTheme.colorScheme.outline)
        }
    }

    // 更新日志弹窗
    if (showChangelog) {
        // The dialog is drawn only while state still carries release info. If the info becomes
        // null, the flag stays true but nothing shows until info returns.
        val info = state.info
        if (info != null) {
            UpdateChangelogDialog(info = info, onClose = { showChangelog = false })
        }
    }
}

@Composable
private fun StatusLine(text: String, busy: Boolean = false) {
    // A busy status line becomes an inline indeterminate ring labelled with the text. Otherwise it
    // is muted body text.
    if (busy) {
        YichuanIndeterminateRing(label = text, size = RingSize.Inline)
    } else {
        Text(
            text,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/** 按钮行右对齐并随语言翻转方向。 */
@Composable
private fun ActionRow(content: @Composable () -> Unit) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically,
    ) { content() }
}

@Composable
private fun AvailableSection(state: UpdateRunner.State, context: Context, onShowChangelog: () -> Unit) {
    // Without release info the section draws nothing. The download starter below is then never
    // obtained in this composition.
    val info = state.info ?: return
    val onDownload = rememberDownloadStarter(context)
    // For example, tag v2.0.0 with an asset of a few megabytes renders as "v2.0.0 · " followed by
    // the size formatted by humanBytes.
    Text("${info.tag} · ${humanBytes(info.asset.size)}", style = MaterialTheme.typography.bodyMedium)
    ActionRow {
        TextButton(onShowChangelog) { changelogLabel() }
        TextButton(onDownload) { downloadLabel() }
    }
}

@Composable
private fun DownloadingSection(state: UpdateRunner.State, context: Context, onClose: () -> Unit) {
    // smoothProgress eases the raw fraction. Both the percentage text and the bar use the eased
    // value, so they always agree.
    val frac = smoothProgress(state.fraction)
    val progressText = when {
        // Until the first byte arrives, a connecting message replaces all numbers, even if the
        // total size is already known.
        state.readBytes <= 0L -> "正在连接…"
        else -> buildString {
            // Locale.US pins the number format. For example, an eased fraction of 0.456 prints as
            // "46%".
            append(String.format(Locale.US, "%.0f%%", frac * 100f))
            // The byte counts are added only when the server size is known (greater than 0).
            // Otherwise only the percentage is shown.
            if (state.totalBytes > 0) {
                append(" · ").append(humanBytes(state.readBytes))
                append(" / ").append(humanBytes(state.totalBytes))
            }
            // Speeds of 0.05 MB/s or less are left out. For example, 3.24 shows as "3.1" after
            // "%.1f" only when above that threshold… more precisely, 3.24 shows as "3.2 MB/s".
            if (state.speedMbPerSec > 0.05) {
                append(" · ").append(String.format(Locale.US, "%.1f MB/s", state.speedMbPerSec))
            }
        }
    }
    Text(progressText, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
    LinearProgressIndicator(progress = { frac }, modifier = Modifier.fillMaxWidth())
    ActionRow {
        // The background button only shows a toast and closes the page through onClose. It does
        // not tell UpdateRunner to do anything, so the download keeps its current state.
        TextButton({
            Toast.makeText(context, "已开始后台下载", Toast.LENGTH_SHORT).show()
            onClose()
        }) { backgroundLabel() }
        TextButton({ UpdateRunner.cancel() }) { cancelLabel() }
    }
}

@Composable
private fun FailedSection(state: UpdateRunner.State, context: Context, onClose: () -> Unit) {
    // A Failed phase without a failure object draws nothing in this section.
    val failure = state.failure ?: return
    val onDownload = rememberDownloadStarter(context)
    // 面向用户的失败原因
    Text(failure.humanMessage(), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
    // The detail line appears only when it has visible characters, under the main message in a
    // smaller outline-colored style.
    val reason = failure.detailMessage()
    if (reason.isNotBlank()) {
        Text(reason, color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.labelSmall)
    }
    ActionRow {
        // The failure kind decides which actions are offered. A signature mismatch has no retry
        // path, only a close button.
        when (failure.kind) {
            // 签名不符：只能关闭
            UpdateFailureKind.SIGNATURE ->
                TextButton(onClose) { signatureCloseLabel() }
            // 缺少安装权限：去设置授权
            UpdateFailureKind.INSTALL_PERMISSION -> {
                TextButton(onClose) { permissionCloseLabel() }
                TextButton({ UpdateRunner.openInstallPermissionSettings(context) }) { permissionSettingsLabel() }
            }
            // 主动取消：重新下载或丢弃
            UpdateFailureKind.CANCELLED -> {
                // After a user cancel, the continue button uses the same starter as the Available
                // section. Discard hands the download to UpdateRunner.discardDownload.
                TextButton(onDownload) { cancelledRetryLabel() }
                TextButton({ UpdateRunner.discardDownload(context) }) { cancelledDiscardLabel() }
            }
            // 版本不符：重新检查
            UpdateFailureKind.VERSION_MISMATCH ->
                TextButton({ UpdateRunner.check(context) }) { versionMismatchLabel() }
            else -> {
                TextButton(onClose) { failedCloseLabel() }
                TextButton({ UpdateRunner.openReleasePageInBrowser(context) }) { openReleaseLabel() }
                TextButton({
                    // The generic retry re-downloads when release info is still known. Otherwise
                    // it falls back to a fresh check, because a download needs that info.
                    if (state.info != null) onDownload() else UpdateRunner.check(context)
                }) { failedActionLabel() }
            }
        }
    }
}
