/*
 * Builds the link-parsing screen: the user pastes share text or picks it from the clipboard,
 * chooses a parse channel and taps Parse, which runs a LinkParseRequest off the main thread with
 * the custom endpoint read from preferences. A successful result is shown as fact rows, then
 * either video actions (play, copy, save) or a per-item list of visuals with single and bulk save.
 * Failures are turned into readable text by humanError, and only the CONFIG_MISSING kind adds a
 * hint about the settings entry. All save paths share one savingTarget value as a lock, so at most
 * one save runs at a time and only the button that started it shows a spinner.
 */
package io.github.quademex.yichuan.view.tools.detail

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.ContentPaste
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import io.github.quademex.yichuan.data.LinkErrorKind
import io.github.quademex.yichuan.data.LinkParseException
import io.github.quademex.yichuan.data.LinkParseRequest
import io.github.quademex.yichuan.data.LinkParser
import io.github.quademex.yichuan.data.MediaKind
import io.github.quademex.yichuan.data.ParseChannel
import io.github.quademex.yichuan.data.ParsedLink
import io.github.quademex.yichuan.data.ParsedMedia
import io.github.quademex.yichuan.data.YichuanSettings
import io.github.quademex.yichuan.ui.loading.RingSize
import io.github.quademex.yichuan.ui.loading.YichuanIndeterminateRing
import io.github.quademex.yichuan.view.tools.DenseFactRow
import io.github.quademex.yichuan.view.tools.FactCard
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Key under which customEndpoint looks up the user's endpoint in the "yichuan" preferences file.
 */
const val PREF_CUSTOM_PARSE_ENDPOINT = "custom_parse_endpoint"

private const val TAG = "LinkParseTool"

// 设置里填的自定义解析接口；空白视为未填
fun customEndpoint(context: Context): String? =
    context.getSharedPreferences("yichuan", Context.MODE_PRIVATE)
        .getString(PREF_CUSTOM_PARSE_ENDPOINT, null)
        ?.trim()
        ?.takeIf { it.isNotEmpty() }

/**
 * 链接解析工具详情 —— 把抖音 / 快手 / 小红书 / B 站的分享文案，解析成直链与可保存的
 * 图片 / 视频。
 */
@Composable
fun LinkParseToolScreen() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val settings = YichuanSettings.Local.current

    var input by remember { mutableStateOf("") }
    var parsing by remember { mutableStateOf(false) }
    // Which save is running: null when idle, "video" for the single-video save, "all" for the bulk
    // save, or an item's index as a string. Every save path returns early unless this is null, and
    // the buttons are disabled while it is set.
    var savingTarget by remember { mutableStateOf<String?>(null) }
    // Holds the last successful result. It is reset to null when a new parse starts, so an old
    // result never sits next to a new error.
    var parsed by remember { mutableStateOf<ParsedLink?>(null) }
    var errMsg by remember { mutableStateOf<String?>(null) }
    // True only when the last failure had kind CONFIG_MISSING. It controls the extra settings hint
    // under the error text.
    var isConfigMiss by remember { mutableStateOf(false) }

    // Saves one visual and passes the key through to savingTarget so that VisualRow can tell which
    // row shows the spinner. The lock is released after saveMedia returns, and its message is
    // shown as a toast.
    fun saveOne(parsed: ParsedLink, media: ParsedMedia, key: String) {
        if (savingTarget != null) return
        savingTarget = key
        scope.launch {
            val msg = LinkParser.saveMedia(ctx, parsed, media)
            savingTarget = null
            Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show()
        }
    }

    // Same pattern as saveOne, but it uses the "all" key, which VisualsSection checks to put the
    // spinner on the bulk button.
    fun saveAll(parsed: ParsedLink) {
        if (savingTarget != null) return
        savingTarget = "all"
        scope.launch {
            val msg = LinkParser.saveAllVisuals(ctx, parsed)
            savingTarget = null
            Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show()
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(13.dp)) {
        Text(
            "支持 抖音 · 快手 · 小红书 · B站",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )

        // 解析方式：默认自动（先平台、失败再自定义）；可钉死在平台 / 自定义
        ParseChannelRow(
            channel = settings.parseChannel,
            enabled = !parsing,
            onSelect = { settings.parseChannel = it },
        )

        // The field grows from 4 to 8 visible lines, so long share text with a link buried inside
        // stays readable.
        OutlinedTextField(
            value = input,
            onValueChange = { input = it },
            placeholder = {
                Text("粘贴抖音 / 快手 / 小红书 / B站的分享文案或链接")
            },
            maxLines = 8,
            minLines = 4,
            modifier = Modifier.fillMaxWidth(),
        )

        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // readClipboard returns "" whenever something is missing. A blank clipboard therefore
            // leaves the current input untouched and only shows a toast.
            TextButton(onClick = {
                val clip = readClipboard(ctx)
                if (clip.isNotBlank()) {
                    input = clip
                } else {
                    Toast.makeText(ctx, "剪贴板是空的", Toast.LENGTH_SHORT).show()
                }
            }) { Icon(Icons.Rounded.ContentPaste, null) }
            Spacer(Modifier.weight(1f))
            // The parsing check stops a second request when taps land before recomposition
            // disables the button. The old result and old errors are cleared before launching. The
            // channel is read once at click time.
            Button(
                onClick = {
                    if (parsing) return@Button
                    parsing = true
                    errMsg = null
                    isConfigMiss = false
                    parsed = null
                    val channel = settings.parseChannel
                    scope.launch {
                        try {
                            // The request object is called directly and runs on Dispatchers.IO.
                            // customEndpoint is read on every parse, so a changed setting applies
                            // on the next tap without leaving the screen.
                            parsed = withContext(Dispatchers.IO) { LinkParseRequest(input, customEndpoint(ctx), channel, ctx)() }
                        } catch (e: LinkParseException) {
                            // message is passed along because humanError uses it as-is for
                            // CONFIG_MISSING and ignores it for every other kind.
                            errMsg = humanError(e.kind, e.message)
                            isConfigMiss = e.kind == LinkErrorKind.CONFIG_MISSING
                        } catch (e: Throwable) {
                            // Cancellation is rethrown so that leaving the screen ends the
                            // coroutine quietly instead of showing the generic error.
                            if (e is CancellationException) throw e
                            errMsg = "没取到内容，稍后重试或换个链接"
                        }
                        // Reached after success and after any caught failure, so the button and
                        // channel chips become usable again.
                        parsing = false
                    }
                },
                enabled = !parsing && input.isNotBlank(),
            ) {
                // The spinner takes the button's content color, so it matches the label it
                // replaces.
                if (parsing) {
                    YichuanIndeterminateRing(
                        size = RingSize.Tiny,
                        color = LocalContentColor.current,
                        label = "解析中…",
                        labelStyle = MaterialTheme.typography.labelLarge,
                    )
                } else {
                    Text("解析")
                }
            }
        }

        // 解析结果
        parsed?.let { link ->
            FactCard("结果") {
                DenseFactRow("平台", link.platform.label)
                DenseFactRow("标题", link.title)
                // A blank author is shown as a dash instead of an empty row.
                DenseFactRow("作者", link.author.ifBlank { "—" })
            }

            Spacer(Modifier.height(2.dp))

            // A video result gets the play, copy and download actions. Any other result goes to
            // the per-item list.
            if (link.isVideo()) {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Button(
                        onClick = {
                            val intent = Intent(Intent.ACTION_VIEW)
                            intent.setDataAndType(Uri.parse(link.videoUrl), "video/*")
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            runCatching { ctx.startActivity(intent) }
                                .onFailure {
                                    Toast.makeText(ctx, "没有能播放这个视频的应用", Toast.LENGTH_SHORT).show()
                                }
                        },
                        modifier = Modifier.weight(1f),
                    ) {
                        Icon(Icons.Rounded.PlayArrow, null)
                        Text(
                            text = "播放视频",
                            modifier = Modifier.padding(start = 6.dp),
                        )
                    }
                    // Copies the direct link under the label shown by the system clipboard UI.
                    OutlinedButton(
                        onClick = { copyToClipboard(ctx, "视频直链", link.videoUrl) },
                        modifier = Modifier.weight(1f),
                    ) {
                        Icon(Icons.Rounded.ContentCopy, null)
                        Text(
                            text = "复制直链",
                            modifier = Modifier.padding(start = 6.dp),
                        )
                    }
                }
                // Uses the "video" key so that this button alone shows the spinner, while the
                // shared lock still blocks other saves.
                OutlinedButton(
                    onClick = {
                        if (savingTarget != null) return@OutlinedButton
                        savingTarget = "video"
                        scope.launch {
                            val msg = LinkParser.saveToDownloads(ctx, link)
                            savingTarget = null
                            Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show()
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = savingTarget == null,
                ) {
                    if (savingTarget == "video") {
                        YichuanIndeterminateRing(
                            size = RingSize.Tiny,
                            color = LocalContentColor.current,
                            label = "保存中…",
                            labelStyle = MaterialTheme.typography.labelLarge,
                        )
                    } else {
                        Text("保存到下载")
                    }
                }
            } else {
                // 图集 / 相册：每张单独保存，也可全部保存
                VisualsSection(link, savingTarget,
                    onSaveOne = { media, key -> saveOne(link, media, key) },
                    onSaveAll = { saveAll(link) },
                )
            }
        }

        // Error text appears below the result area and is cleared at the start of each parse.
        errMsg?.let {
            Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
            // 只有「配置缺失」才提示去填高级设置
            if (isConfigMiss) {
                Text(
                    "内置接口失效时，可在 设置 → 高级功能 → 解析接口 里填一个",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}

/**
 * Returns "" if the clipboard service, the primary clip or its items are missing. Only the first
 * item is read, and coerceToText also turns non-text items such as URIs into text.
 */
private fun readClipboard(context: Context): String {
    val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
        ?: return ""
    val clip = cm.primaryClip ?: return ""
    if (clip.itemCount <= 0) return ""
    return clip.getItemAt(0)?.coerceToText(context)?.toString().orEmpty()
}

/**
 * Does nothing if the clipboard service cannot be obtained, and shows no feedback.
 */
private fun copyToClipboard(context: Context, label: String, text: String) {
    val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
        ?: return
    cm.setPrimaryClip(ClipData.newPlainText(label, text))
}

/**
 * Shows one chip per channel plus a hint for the current one. A click only calls onSelect when the
 * row is enabled and the option differs from the current channel, so a re-tap or a tap during
 * parsing never writes the setting.
 */
@Composable
private fun ParseChannelRow(
    channel: ParseChannel,
    enabled: Boolean,
    onSelect: (ParseChannel) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(
            "解析方式",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium,
        )
        Row(
            Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Fixed order: Auto, Native, Custom. Any new ParseChannel value must be added here to
            // get a chip.
            for (option in listOf(ParseChannel.Auto, ParseChannel.Native, ParseChannel.Custom)) {
                FilterChip(
                    selected = option == channel,
                    onClick = {
                        if (enabled && option != channel) onSelect(option)
                    },
                    label = { Text(option.label) },
                    enabled = enabled,
                )
            }
        }
        Text(
            channelHint(channel),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

/**
 * The when must cover every ParseChannel, so a new channel will not compile until it has a hint.
 */
private fun channelHint(channel: ParseChannel): String =
    when (channel) {
        ParseChannel.Auto -> "先试平台，失败再试自定义接口"
        ParseChannel.Native -> "只走平台自己的接口"
        ParseChannel.Custom -> "只走设置里填的那条接口"
    }

/** 图集/相册每一项单独保存，也可「保存全部」。 */
@Composable
private fun VisualsSection(
    parsed: ParsedLink,
    savingTarget: String?,
    onSaveOne: (ParsedMedia, String) -> Unit,
    onSaveAll: () -> Unit,
) {
    val visuals = parsed.visuals
    // Anything that is not an Image counts as video, including Animated. For example, 3 images and
    // 1 animated item give "3 张图片 + 1 段视频". An empty list falls into the first branch and reads "0
    // 张图片".
    val videoCount = visuals.count { it.kind != MediaKind.Image }
    val photoCount = visuals.size - videoCount
    val heading = when {
        videoCount == 0 -> "$photoCount 张图片"
        photoCount == 0 -> "$videoCount 段视频"
        else -> "$photoCount 张图片 + $videoCount 段视频"
    }
    Text(
        heading,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelMedium,
    )

    // A single flag disables every row and the bulk button while any save, including the video
    // save, is running.
    val idle = savingTarget == null
    // Keys are index strings ("0", "1", …), so they never clash with "all" or "video".
    visuals.forEachIndexed { index, media ->
        val key = index.toString()
        VisualRow(
            index = index,
            media = media,
            saving = savingTarget == key,
            enabled = idle,
            onSave = { onSaveOne(media, key) },
        )
    }

    OutlinedButton(
        onClick = onSaveAll,
        modifier = Modifier.fillMaxWidth(),
        enabled = idle,
    ) {
        if (savingTarget == "all") {
            YichuanIndeterminateRing(
                size = RingSize.Tiny,
                color = LocalContentColor.current,
                label = "保存中…",
                labelStyle = MaterialTheme.typography.labelLarge,
            )
        } else {
            Text("保存全部（${visuals.size} 项）")
        }
    }
}

/** 单项行：序号 + 类型与备注 + 保存按钮。 */
@Composable
private fun VisualRow(
    index: Int,
    media: ParsedMedia,
    saving: Boolean,
    enabled: Boolean,
    onSave: () -> Unit,
) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Column(Modifier.weight(1f)) {
            // The position is shown 1-based. The measure word 张 is used for every kind.
            Text(
                "第 ${index + 1} 张 · ${kindLabel(media)}",
                style = MaterialTheme.typography.bodyMedium,
            )
            // The note line is added only when the note has visible text, so plain items stay one
            // line high.
            if (media.note.isNotBlank()) {
                Text(
                    media.note,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
        OutlinedButton(onClick = onSave, enabled = enabled) {
            if (saving) {
                YichuanIndeterminateRing(
                    size = RingSize.Tiny,
                    color = LocalContentColor.current,
                    label = "保存中",
                    labelStyle = MaterialTheme.typography.labelMedium,
                )
            } else {
                Text("保存")
            }
        }
    }
}

/**
 * Leading dots are stripped from the extension. For example, kind Video with ext ".mp4" gives
 * "视频（mp4）", and a blank ext gives just "视频".
 */
private fun kindLabel(media: ParsedMedia): String {
    val base = when (media.kind) {
        MediaKind.Video -> "视频"
        MediaKind.Image -> "图片"
        MediaKind.Animated -> "动图"
    }
    val ext = media.ext.trimStart('.')
    return if (ext.isBlank()) base else "$base（$ext）"
}

/**
 * Each kind maps to fixed guidance text. Only CONFIG_MISSING passes the exception's own message
 * through, so its wording comes from wherever the exception was thrown.
 */
internal fun humanError(kind: LinkErrorKind, message: String): String =
    when (kind) {
        LinkErrorKind.NO_URL ->
            "没找到链接。把整段分享文案粘进来，或只粘链接"
        LinkErrorKind.UNSUPPORTED ->
            "认不出这个平台。目前支持 抖音 / 快手 / 小红书 / B站"
        LinkErrorKind.NETWORK ->
            "网络没通，或平台暂时拒绝了请求。换个网络再试一次"
        LinkErrorKind.NOT_FOUND ->
            "这条内容找不到了：可能已删除，或只在作者本人那里可见"
        LinkErrorKind.PARSE_FAILED ->
            "页面结构和我们的规则对不上了。可以换「自定义接口」再试一次"
        LinkErrorKind.CONFIG_MISSING -> message
    }
