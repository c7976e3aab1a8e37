/*
 * Shows a player page for one converted track. On entry it loads tags and probes the file on the
 * IO dispatcher, decodes any embedded cover, derives a tint from it, and starts playback through
 * the global PlaybackController unless that track is already current. Playback state comes back
 * from PlaybackController.state and is read only while its uri matches this track, and it drives
 * the slider, clock texts, play/pause button and error line. The page moves to another track in
 * two ways: the prev/next buttons call onOpen with a queue neighbour, and a current-uri change not
 * started here opens the matching queue entry. The helpers below do colour sampling, the circular
 * reveal, header sniffing and MediaFormat probing.
 */
package io.github.quademex.yichuan.view.home

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import io.github.quademex.yichuan.audio.PlaybackController
import io.github.quademex.yichuan.ui.loading.rememberMinimumVisible
import io.github.quademex.yichuan.ui.loading.yichuanShimmer
import io.github.quademex.yichuan.view.main.liquid.LocalBottomBarInset
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.HashMap
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

/**
 * 单首播放页：封面（内嵌，无则占位）、歌词（内嵌，无则折叠）、文件信息
 *（大小 / 时长 / 采样率 / 声道 / 比特率等）、播放控制，以及上一首 / 下一首切换。
 *
 * 无结果就直接说"没有"，不藏掉。
 */
@Composable
fun TrackPlayerPage(
    track: Converted,
    queue: List<Converted>,
    onBack: () -> Unit,
    onOpen: (Converted) -> Unit,
    modifier: Modifier = Modifier,
) {
    val ctx = LocalContext.current
    // Keyed on track.uri, so the value drops back to null on every track switch until loadTags
    // finishes. Null therefore also means "still reading" for the shimmer and the lyrics info
    // line.
    val tags by produceState<TrackTags?>(initialValue = null, track.uri) {
        value = withContext(Dispatchers.IO) { loadTags(ctx, track) }
    }
    // 探测结束标记：区分"正在读"和"真读不到"。
    var metaProbed by remember(track.uri) { mutableStateOf(false) }
    // Meta is null both while probing and when probeAudio fails. metaProbed is set only after the
    // value is assigned, so the UI never shows "读不到文件信息" before the probe has actually returned.
    val meta by produceState<AudioMeta?>(initialValue = null, track.uri) {
        value = withContext(Dispatchers.IO) { probeAudio(ctx, track.uri) }
        metaProbed = true
    }
    // Decoding runs again only when the cover bytes change. An undecodable or throwing decode
    // leaves bitmap null, so CoverBlock falls back to the shimmer or the placeholder.
    val bitmap = remember(tags?.cover) {
        tags?.cover?.let { bytes ->
            runCatching { BitmapFactory.decodeByteArray(bytes, 0, bytes.size) }.getOrNull()
        }
    }
    // Null when there is no bitmap or no strongly coloured bucket. In that case the gradient below
    // is fully transparent.
    val dominant = remember(bitmap) { bitmap?.let(::dominantColorOf) }
    // The input is true exactly while tags are still unloaded. The result is what CoverBlock uses
    // to choose the shimmer.
    val metaLoading = rememberMinimumVisible(tags == null)
    // 封面揭开动画：背景底色 + 内容区从小圆心扩散。
    var revealStarted by remember { mutableStateOf(false) }
    // Unit key: the effect runs once when this composable enters. Because revealStarted is not
    // keyed on track.uri, switching tracks on the same page does not replay the reveal.
    LaunchedEffect(Unit) { revealStarted = true }
    val revealProgress by animateFloatAsState(
        targetValue = if (revealStarted) 1f else 0f,
        animationSpec = spring(stiffness = 400f),
        label = "reveal",
    )
    // Trimming plus orEmpty turns missing and whitespace-only lyrics into "". Every lyrics check
    // below then treats both the same way.
    val lyrics = tags?.lyrics?.trim().orEmpty()
    // Keyed on the uri, so each new track opens on its cover, not its lyrics.
    var lyricsOpen by remember(track.uri) { mutableStateOf(false) }

    // Holds the uri this page itself asked to play. It has no key, so it survives track.uri
    // changes until the state.uri effect consumes it.
    var lastNavigated by remember { mutableStateOf<String?>(null) }

    // 进页面就自动播：只在当前没有在放这首时才开始播放，避免把同一首重新播起来。
    LaunchedEffect(track.uri) {
        // If the track is already current, for example on returning to a page that is still
        // playing, nothing is restarted. Otherwise lastNavigated is set before play(), so the
        // resulting state.uri change is recognised as this page's own request. The queue goes in
        // as a uri list plus a uri-to-name map.
        val trackUri = track.uri.toString()
        if (!PlaybackController.isCurrent(trackUri)) {
            lastNavigated = trackUri
            PlaybackController.play(
                trackUri,
                track.displayName,
                queue.map { it.uri.toString() },
                queue.associate { it.uri.toString() to it.displayName },
            )
        }
    }

    // 直接订阅全局 [PlaybackController]。只有这首是当前曲目时才读进度/时长，
    // 避免拿别首的数据污染本页。
    val state by PlaybackController.state.collectAsState()
    // Every playback value below is gated on isCurrent. While another uri is playing, this page
    // shows position 0, no failure and a disabled play button.
    val trackUriStr = track.uri.toString()
    val isCurrent = state.uri == trackUriStr
    val prepared = isCurrent && state.prepared
    val isPlaying = isCurrent && state.playing
    val trackFailure = if (isCurrent) state.failure else null
    // Uses the controller duration if it is positive, else the probed duration, else 0. For
    // example, state 0 with meta 215000 gives 215000. When the track is not current the result is
    // 0, which disables seeking and shows "--:--".
    val durationMs = if (isCurrent) state.durationMs.takeIf { it > 0 } ?: meta?.durationMs ?: 0L else 0L
    val positionMs = if (isCurrent) state.positionMs else 0L
    // 拖动进度条：拖动时暂存本地值；放手时 seekTo 真正跳转。
    var dragValue by remember(track.uri) { mutableStateOf<Float?>(null) }

    // 当前播放曲目变化时：本页自己刚发起播放的那首跳过；其他外部引起的 uri 变化
    // 就打开队列里对应的曲目（找不到就不跳）。
    LaunchedEffect(state.uri) {
        // A null uri means nothing is loaded in the controller, so there is nothing to follow.
        val newUri = state.uri ?: return@LaunchedEffect
        // This is the echo of this page's own play() call. Clearing it means a later outside
        // switch back to the same uri is handled normally.
        if (newUri == lastNavigated) {
            lastNavigated = null
            return@LaunchedEffect
        }
        // Any other uri change opens that queue entry through onOpen. If the uri is not in the
        // queue, the page stays where it is.
        if (newUri != trackUriStr) {
            queue.firstOrNull { it.uri.toString() == newUri }?.let(onOpen)
        }
    }

    // Index is -1 when the track is missing from the queue. Then hasPrev and hasNext are both
    // false and the header reads "第 0 / n". For a queue of 3, lastIndex is 2, so hasNext holds
    // only at indices 0 and 1.
    val index = queue.indexOfFirst { it.uri == track.uri }
    val hasPrev = index > 0
    val hasNext = index in 0 until queue.lastIndex

    // The dominant colour at 24% alpha fades to transparent 55% of the way down. With no dominant
    // colour both stops are transparent.
    val gradient = Brush.verticalGradient(
        0f to (dominant?.copy(alpha = 0.24f) ?: Color.Transparent),
        0.55f to Color.Transparent,
    )
    // The background comes before circularReveal in the chain, so the gradient is drawn outside
    // the clip and only the content grows with the circle. The insets and scroll come after both,
    // so the tint and the reveal span the whole screen.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(gradient)
            .circularReveal(revealProgress)
            .statusBarsPadding()
            .navigationBarsPadding()
            .verticalScroll(rememberScrollState())
            // 底部留出悬浮 bar 的让位空间，避免内容被 bar 盖住。
            .padding(
                start = 20.dp,
                top = 16.dp,
                end = 20.dp,
                bottom = 16.dp + LocalBottomBarInset.current,
            ),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // ── 顶栏 ──
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack, content = ComposableSingletonsTrackPlayerPage.backIcon)
            Column(modifier = Modifier.padding(start = 4.dp)) {
                Text("正在播放", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                // The shown position is index+1, one-based.
                Text(
                    "第 ${index + 1} / ${queue.size} 首 · 来自「已转换」",
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }

        // ── 封面区：有歌词时点击翻页（封面 ↔ 歌词）。
        CoverBlock(
            bitmap = bitmap,
            lyrics = lyrics.takeIf { it.isNotBlank() },
            showLyrics = lyricsOpen,
            displayName = track.displayName,
            loading = metaLoading,
            onToggle = { lyricsOpen = !lyricsOpen },
        )
        // The hint shows under the same condition that makes CoverBlock clickable, so it never
        // promises a tap that does nothing.
        if (lyrics.isNotBlank()) {
            Text(
                if (lyricsOpen) "轻点封面回到封面" else "轻点封面看歌词",
                modifier = Modifier.fillMaxWidth(),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )
        }

        // ── 标题 / 艺人 / 容器格式 ──
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                tags?.title ?: track.displayName,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
            )
            // Nulls are dropped before joining. For example, artist "A" and year "2001" with no
            // album give "A · 2001". If all three are null the result is "" and the row is hidden.
            val secondary = listOfNotNull(tags?.artist, tags?.album, tags?.year).joinToString(" · ")
            if (secondary.isNotBlank()) {
                Text(
                    secondary,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Shows one of three states: the probe description, a failed probe, or a probe still
            // running.
            Text(
                meta?.describe() ?: if (metaProbed) "读不到文件信息" else "正在读文件头…",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }

        // ── 进度 ──
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // The maximum is at least 1, so the slider range is never the empty 0f..0f while the
            // duration is unknown.
            val seekMax = (if (durationMs > 0) durationMs else 1L).toFloat()
            // While dragging, the slider follows the finger. Otherwise it shows the live position
            // clamped to the range: position 5000 with duration 4000 shows 4000.
            val sliderValue = (dragValue
                ?: positionMs.coerceIn(0, seekMax.toLong()).toFloat())
            // Seeking needs the current track prepared, without failure, and with a known
            // duration.
            val seekEnabled = prepared && trackFailure == null && durationMs > 0
            // On release, dragValue is cleared before seekTo, so the slider goes back to the live
            // position. If nothing was dragged, the current position is used as the target.
            Slider(
                value = sliderValue,
                onValueChange = { dragValue = it },
                enabled = seekEnabled,
                valueRange = 0f..seekMax,
                onValueChangeFinished = {
                    val target = dragValue ?: positionMs.toFloat()
                    dragValue = null
                    if (durationMs > 0) PlaybackController.seekTo(target.toLong())
                },
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                // Position is converted to Int milliseconds for clockOf. Negative values display
                // as 0:00.
                Text(clockOf(positionMs.toInt()), style = MaterialTheme.typography.labelSmall)
                Text(
                    if (durationMs > 0) clockOf(durationMs.toInt()) else "--:--",
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }

        // ── 播放按钮组：上一首 / 暂停-播放 / 下一首 ──
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The onClick checks hasPrev again even though the button is already disabled without
            // it.
            IconButton(
                enabled = hasPrev,
                onClick = { if (hasPrev) onOpen(queue[index - 1]) },
                content = ComposableSingletonsTrackPlayerPage.previousIcon,
            )
            // Toggle is allowed only once this track is prepared and has not failed. The icon
            // follows isPlaying, which is false for any other track.
            IconButton(
                enabled = prepared && trackFailure == null,
                onClick = { PlaybackController.toggle() },
            ) {
                Icon(
                    imageVector = if (isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                    contentDescription = if (isPlaying) "暂停" else "播放",
                    modifier = Modifier.size(36.dp),
                    tint = MaterialTheme.colorScheme.primary,
                )
            }
            IconButton(
                enabled = hasNext,
                onClick = { if (hasNext) onOpen(queue[index + 1]) },
                content = ComposableSingletonsTrackPlayerPage.nextIcon,
            )
        }

        // 错误行（仅当前曲目出错时点亮）
        if (trackFailure != null) {
            // The failure message is shown as-is, and only for the current track.
            Text(
                trackFailure,
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.error,
                fontWeight = FontWeight.Bold,
            )
        }

        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)

        // ── 文件信息：已转换 → 格式/大小/容器/时长/标签体系/内嵌内容 ──
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text("文件信息", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
            // 文件名
            InfoLine("文件名", track.displayName)
            // 输出大小
            InfoLine("大小", humanBytes(track.bytes))
            // 容器 / 编码
            InfoLine("容器", meta?.describe() ?: if (metaProbed) "读不到文件信息" else "正在读…")
            // 时长
            meta?.let { InfoLine("时长", clockOf(it.durationMs.toInt())) }
            // 标签体系（说清楚这首歌带不带标签、用的哪种）
            val currentTags = tags
            // tagKind is also null while tags are still loading, so that state shows the "no tag
            // block" text too.
            InfoLine("标签体系", currentTags?.tagKind ?: "没有可识别的标签块")
            // 内嵌封面
            InfoLine("封面", if (currentTags?.hasCover == true) "有内嵌封面" else "没有内嵌封面")
            // 歌词
            val lyricsText = when {
                // Loading is checked first so that an unread file is not reported as having no
                // lyrics. lyricsFrom falls back to "标签".
                currentTags == null -> "正在读…"
                currentTags.hasLyrics -> "有内嵌歌词（${currentTags.lyricsFrom ?: "标签"}）"
                else -> "没有内嵌歌词"
            }
            InfoLine("歌词", lyricsText)
        }

        Text(
            "封面与歌词来自文件标签，缺失时不显示。",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontFamily = FontFamily.Default,
        )
    }
}

/**
 * Draws a square, rounded tile that is clickable only when lyrics exist. It picks one face by
 * priority: lyrics if requested and present, then the cover bitmap, then the shimmer while
 * loading, then a placeholder with the track name.
 */
@Composable
private fun CoverBlock(
    bitmap: Bitmap?,
    lyrics: String?,
    showLyrics: Boolean,
    displayName: String,
    loading: Boolean,
    onToggle: () -> Unit,
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(1f)
            .clip(RoundedCornerShape(20.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .then(if (lyrics != null) Modifier.clickable(onClick = onToggle) else Modifier),
        contentAlignment = Alignment.Center,
    ) {
        // The target state is false whenever lyrics are null, even if showLyrics is true. This
        // keeps a stale toggle from blanking the tile.
        Crossfade(targetState = showLyrics && lyrics != null, label = "cover-lyrics") { isLyrics ->
            when {
                // lyrics is checked again here so it smart-casts to non-null inside this branch.
                isLyrics && lyrics != null -> Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(MaterialTheme.colorScheme.surface)
                        .verticalScroll(rememberScrollState())
                        .padding(20.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Text(
                        "歌词",
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.primary,
                    )
                    Text(
                        lyrics,
                        style = MaterialTheme.typography.bodyMedium,
                        lineHeight = MaterialTheme.typography.bodyMedium.lineHeight * 1.4f,
                    )
                }
                bitmap != null -> Image(
                    bitmap = bitmap.asImageBitmap(),
                    contentDescription = "封面",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
                // The shimmer appears only when there is no bitmap and the loading flag is still
                // up.
                loading -> Box(modifier = Modifier.fillMaxSize().yichuanShimmer(RoundedCornerShape(0.dp)))
                else -> Column(
                    modifier = Modifier.padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Icon(
                        imageVector = Icons.Filled.MusicNote,
                        contentDescription = null,
                        modifier = Modifier.size(56.dp),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Text(
                        "没有内嵌封面",
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        textAlign = TextAlign.Center,
                    )
                    Text(
                        displayName,
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        textAlign = TextAlign.Center,
                    )
                }
            }
        }
    }
}

/**
 * Renders one label/value row of the file info list.
 */
@Composable
private fun InfoLine(label: String, value: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The minimum width of 64dp keeps short labels the same width, so values line up in a
        // column.
        Text(
            label,
            modifier = Modifier.widthIn(min = 64.dp),
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // The weight lets long values such as file names wrap inside the remaining width instead
        // of pushing past the row.
        Text(value, style = MaterialTheme.typography.labelSmall, modifier = Modifier.weight(1f))
    }
}

/** 粗取封面主色：把位图缩到 32×32，做一次 4 bit 直方图聚类，挑像素数最多的桶代表整图主色。 */
private fun dominantColorOf(bitmap: Bitmap): Color? {
    // Scaling to 32×32 with filtering gives 1024 averaged pixels, so the cost does not depend on
    // the cover size.
    val scaled = Bitmap.createScaledBitmap(bitmap, 32, 32, true)
    return runCatching {
        val pixels = IntArray(32 * 32)
        scaled.getPixels(pixels, 0, 32, 0, 0, 32, 32)
        // 按 RGB 量化到 16 级（4 bit）聚一次，投票最多的桶代表主色。
        val buckets = HashMap<Int, IntArray>()
        for (p in pixels) {
            // Channels are unpacked from ARGB ints. Alpha is ignored.
            val r = (p shr 16) and 0xFF
            val g = (p shr 8) and 0xFF
            val b = p and 0xFF
            // 跳过过暗、过亮或饱和度过低的像素，避免纯灰盖过有彩色的封面
            val mx = max(r, max(g, b))
            val mn = min(r, min(g, b))
            // Saturation is (max-min)/max. For example (200,190,180) gives 20/200 = 0.10 and is
            // skipped, while (200,170,150) gives 0.25 and counts.
            val sat = if (mx == 0) 0f else (mx - mn).toFloat() / mx
            // Pixels with max below 48 are too dark, pixels with min above 232 are near white, and
            // pixels with saturation under 0.15 are near grey.
            if (mx < 48 || mn > 232 || sat < 0.15f) continue
            // The top 4 bits of each channel form a 12-bit key. For example, r=200, g=100, b=50
            // map to 12, 6, 3, giving key 0xC63.
            val key = ((r shr 4) shl 8) or ((g shr 4) shl 4) or (b shr 4)
            // Each bucket stores channel sums and a count. The returned colour is the mean of the
            // real pixels in that bucket, not the bucket's corner value.
            val entry = buckets.getOrPut(key) { IntArray(4) }
            entry[0] += r; entry[1] += g; entry[2] += b; entry[3] += 1
        }
        // Returns null when no pixel passed the filter.
        val best = buckets.values.maxByOrNull { it[3] } ?: return@runCatching null
        val n = best[3]
        // A winning bucket needs at least 8 of the 1024 pixels. Otherwise a few stray coloured
        // pixels would tint the page.
        if (n < 8) return@runCatching null  // 没有显著彩色像素：不给颜色
        Color(best[0] / n, best[1] / n, best[2] / n)
    }.getOrNull().also { if (scaled !== bitmap) runCatching { scaled.recycle() } }
}

/** 从中心向四周圆形揭开内容区（progress 为 1f 时完全揭开）。 */
private fun Modifier.circularReveal(progress: Float): Modifier = this.drawWithContent {
    // At progress 1 or more the content is drawn with no clip. At 0 or less nothing inside is
    // drawn at all.
    if (progress >= 1f) {
        drawContent()
        return@drawWithContent
    }
    if (progress <= 0f) return@drawWithContent
    val cx = size.width / 2f
    val cy = size.height / 2f
    // The radius grows to the full diagonal, twice what is needed. On 1080×2400 the diagonal is
    // about 2632, so the corners are covered once progress passes 0.5.
    val maxR = hypot(size.width, size.height)
    val r = maxR * progress
    val path = Path().apply {
        addOval(Rect(center = Offset(cx, cy), radius = r))
    }
    clipPath(path, clipOp = ClipOp.Intersect) {
        this@drawWithContent.drawContent()
    }
}

/** `MediaFormat` 的 `mime` → 人话编解码器名字。 */
internal fun codecLabel(mime: String): String = when (mime) {
    "audio/mpeg" -> "MP3"
    "audio/mp4a-latm" -> "AAC"
    "audio/flac" -> "FLAC"
    "audio/vorbis" -> "Vorbis"
    "audio/opus" -> "Opus"
    "audio/raw" -> "PCM"
    else -> mime
}

/**
 * Negative input clamps to 0. Minutes are not wrapped into hours: 215000 gives "3:35" and 3725000
 * gives "62:05".
 */
private fun clockOf(ms: Int): String {
    val total = (ms / 1000).coerceAtLeast(0)
    return "%d:%02d".format(total / 60, total % 60)
}

/** 读文件头 12 字节辨认容器格式——快且不依赖 MediaExtractor 那套 parser。 */
private fun sniffContainer(ctx: Context, uri: Uri): String? {
    // read() may return fewer bytes than asked, so it loops until 12 bytes or end of stream. A
    // null stream or an exception leaves read at 0.
    val header = ByteArray(12)
    val read = runCatching {
        ctx.contentResolver.openInputStream(uri)?.use { input ->
            var got = 0
            while (got < header.size) {
                val n = input.read(header, got, header.size - got)
                if (n <= 0) break
                got += n
            }
            got
        } ?: 0
    }.getOrDefault(0)
    // Fails when fewer bytes were read than the tag needs. It compares bytes against the tag's
    // character codes.
    fun matches(off: Int, s: String): Boolean {
        if (read < off + s.length) return false
        for (k in s.indices) if (header[off + k] != s[k].code.toByte()) return false
        return true
    }
    return when {
        // The checks run in order. "ID3" matches only when the tag block sits at the file start,
        // and "ftyp" is looked for at offset 4, after the leading box size.
        matches(0, "fLaC") -> "FLAC"
        matches(0, "RIFF") -> "WAV"
        matches(0, "OggS") -> "Ogg"
        matches(0, "ID3") -> "MP3"
        matches(4, "ftyp") -> "MP4"
        matches(0, "FORM") -> "AIFF"
        else -> null
    }
}

/**
 * 用 MediaExtractor 读第一条轨道的格式信息，再嗅探文件头得出容器；
 * 没有轨道或读取失败时返回 null。
 */
fun probeAudio(context: Context, uri: Uri): AudioMeta? {
    // The extractor is released in finally, which also runs on the early null return below.
    val ex = MediaExtractor()
    return try {
        ex.setDataSource(context, uri, null)
        val tracks = ex.trackCount
        if (tracks <= 0) return null
        // Only track 0 is described, although the track count is stored as well.
        val fmt = ex.getTrackFormat(0)
        AudioMeta(
            fmt.getString(MediaFormat.KEY_MIME) ?: "未知",
            sniffContainer(context, uri),
            fmt.longOr(MediaFormat.KEY_DURATION, 0L) / 1000,
            fmt.intOr(MediaFormat.KEY_SAMPLE_RATE, 0),
            fmt.intOr(MediaFormat.KEY_CHANNEL_COUNT, 0),
            fmt.intOr(MediaFormat.KEY_BIT_RATE, 0),
            tracks,
        )
    } catch (e: Throwable) {
        // Any Throwable, for example from setDataSource on an unreadable uri, gives null. The page
        // then shows "读不到文件信息".
        null
    } finally {
        runCatching { ex.release() }
    }
}

/**
 * Reads a key only if present. If getInteger throws, the default is returned instead.
 */
private fun MediaFormat.intOr(key: String, default: Int): Int =
    if (containsKey(key)) runCatching { getInteger(key) }.getOrDefault(default) else default

private fun MediaFormat.longOr(key: String, default: Long): Long =
    if (containsKey(key)) runCatching { getLong(key) }.getOrDefault(default) else default
