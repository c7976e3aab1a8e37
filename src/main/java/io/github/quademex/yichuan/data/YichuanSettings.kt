/*
 * Keeps the user's preferences in one private SharedPreferences file and mirrors each in a Compose
 * mutable state, so composables reading a property recompose when it changes. Each value is read
 * once at construction, and a missing or unrecognised stored value falls back to a default. Each
 * setter updates the state first and then writes through with apply(). Construction also runs a
 * one-time rewrite of the stored mirror list. The companion supplies the factory, a composition
 * local for passing an instance down the tree, and a non-Compose reader that splits the stored
 * mirror text with mirrorPrefixes.
 */
package io.github.quademex.yichuan.data

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.platform.LocalContext

/** 用户可调的偏好，存在 SharedPreferences 里。 */
class YichuanSettings private constructor(private val sp: SharedPreferences) {

    /**
     * Initial values come from the file only here; later writes to the same file by another
     * instance or other code are not reflected in these states.
     */
    private val themeModeState = mutableStateOf(readThemeMode())
    private val dynamicColorState = mutableStateOf(sp.getBoolean(KEY_DYNAMIC_COLOR, true))
    private val paletteState = mutableStateOf(readPalette())
    private val pickedUrisState = mutableStateOf(readPickedUris())
    /**
     * getFloat cannot return null for a missing key, so contains separates "never calibrated"
     * (null) from a stored value; without it an uncalibrated ruler would read as 0f.
     */
    private val rulerPxPerMmState = mutableStateOf(
        if (sp.contains(KEY_RULER_PX_PER_MM)) {
            sp.getFloat(KEY_RULER_PX_PER_MM, 0f)
        } else null
    )
    private val liquidGlassState = mutableStateOf(sp.getBoolean(KEY_LIQUID_GLASS, true))
    private val onboardedState = mutableStateOf(sp.getBoolean(KEY_ONBOARDED, false))
    private val lastSeenChangelogTagState =
        mutableStateOf(sp.getString(KEY_LAST_SEEN_CHANGELOG_TAG, null) ?: "")
    /**
     * A stored count outside the allowed choices, for example 6, becomes DEFAULT_DOWNLOAD_THREADS
     * (8) in memory, while the file keeps 6 until the next write.
     */
    private val downloadThreadsState = mutableStateOf(
        sp.getInt(KEY_DOWNLOAD_THREADS, DEFAULT_DOWNLOAD_THREADS)
            .takeIf { it in DOWNLOAD_THREAD_CHOICES } ?: DEFAULT_DOWNLOAD_THREADS
    )
    private val downloadSourceModeState = mutableStateOf(readDownloadSourceMode())
    /**
     * A missing key becomes an empty name, valueOf throws on it as on any unknown name, and
     * runCatching turns that into Auto.
     */
    private val mediaCardState = mutableStateOf(
        runCatching {
            MediaCardMode.valueOf(sp.getString(KEY_MEDIA_CARD_MODE, null) ?: "")
        }.getOrDefault(MediaCardMode.Auto)
    )
    private val parseChannelState = mutableStateOf(
        runCatching {
            ParseChannel.valueOf(sp.getString(KEY_PARSE_CHANNEL, null) ?: "")
        }.getOrDefault(ParseChannel.Auto)
    )
    private val proxyPrefixState = mutableStateOf(sp.getString(KEY_PROXY_PREFIX, null) ?: "")
    // 镜像源前缀列表，换行分隔；没存过或存的是空白时回落 DEFAULT_MIRRORS。
    private val mirrorsState = mutableStateOf(
        sp.getString(KEY_MIRRORS, null)?.takeIf { it.isNotBlank() } ?: DEFAULT_MIRRORS,
    )

    /**
     * Kotlin runs property initializers and init blocks in textual order, so this block must stay
     * below mirrorsState, which migrateMirrors writes to.
     */
    init {
        migrateMirrors()
    }

    // 镜像列表迁移，只跑一次：没存过镜像列表，或存的仍是 LEGACY_MIRRORS_2025_11 时，
    // 覆盖成当前 DEFAULT_MIRRORS；之后写上已迁移标记，不再触发。
    private fun migrateMirrors() {
        if (sp.getBoolean(KEY_MIRRORS_MIGRATED, false)) return
        val current = sp.getString(KEY_MIRRORS, null)
        // Both sides are trimmed, so whitespace around the text still counts as the legacy list;
        // any other edit, such as reordering, counts as a user customisation.
        val isLegacy = current?.trim() == LEGACY_MIRRORS_2025_11.trim()
        // When nothing was stored the state already holds DEFAULT_MIRRORS, but the value is
        // persisted here together with the flag in one edit.
        if (current == null || isLegacy) {
            mirrorsState.value = DEFAULT_MIRRORS
            sp.edit()
                .putString(KEY_MIRRORS, DEFAULT_MIRRORS)
                .putBoolean(KEY_MIRRORS_MIGRATED, true)
                .apply()
        } else {
            // 用户已自定义过源——保留，但仍标记 done，以后不再检查。
            sp.edit().putBoolean(KEY_MIRRORS_MIGRATED, true).apply()
        }
    }

    /**
     * Declared after the init block, so it is initialised after the migration, which does not
     * touch it.
     */
    private val mirrorAcknowledgedState = mutableStateOf(sp.getBoolean(KEY_MIRROR_ACKNOWLEDGED, false))

    var themeMode: ThemeMode
        get() = themeModeState.value
        set(value) {
            // Each setter updates the state before persisting; apply() changes the in-memory
            // preferences at once and writes to disk asynchronously.
            themeModeState.value = value
            sp.edit().putString(KEY_THEME_MODE, value.name).apply()
        }

    var dynamicColor: Boolean
        get() = dynamicColorState.value
        set(value) {
            dynamicColorState.value = value
            sp.edit().putBoolean(KEY_DYNAMIC_COLOR, value).apply()
        }

    var palette: PalettePreset
        get() = paletteState.value
        set(value) {
            paletteState.value = value
            sp.edit().putString(KEY_PALETTE, value.name).apply()
        }

    // 选过的图片 uri——按行拼接落盘；addPickedUris 会去重
    var pickedUris: List<String>
        get() = pickedUrisState.value
        private set(value) {
            pickedUrisState.value = value
            // An empty list is stored as an empty string, which readPickedUris turns back into an
            // empty list because it drops blank lines.
            sp.edit().putString(KEY_PICKED_URIS, value.joinToString("\n")).apply()
        }

    fun addPickedUris(more: List<String>) {
        // distinct keeps the first occurrence, so existing order is preserved: [a, b] plus [b, c]
        // gives [a, b, c].
        pickedUris = (pickedUris + more).distinct()
    }

    fun removePickedUri(uri: String) {
        // An absent uri leaves the list unchanged, but the setter still rewrites storage.
        pickedUris = pickedUris - uri
    }

    // 标尺像素/毫米——null = 没校准过
    var rulerPxPerMm: Float?
        get() = rulerPxPerMmState.value
        set(value) {
            rulerPxPerMmState.value = value
            sp.edit().apply {
                if (value == null) remove(KEY_RULER_PX_PER_MM) else putFloat(KEY_RULER_PX_PER_MM, value)
            }.apply()
        }

    // 液态玻璃开关，默认 true
    var liquidGlass: Boolean
        get() = liquidGlassState.value
        set(value) {
            liquidGlassState.value = value
            sp.edit().putBoolean(KEY_LIQUID_GLASS, value).apply()
        }

    // 欢迎引导是否已看过
    var onboarded: Boolean
        get() = onboardedState.value
        set(value) {
            onboardedState.value = value
            sp.edit().putBoolean(KEY_ONBOARDED, value).apply()
        }

    // 看过的最新更新日志 tag，没有时为空串
    var lastSeenChangelogTag: String
        get() = lastSeenChangelogTagState.value
        set(value) {
            lastSeenChangelogTagState.value = value
            sp.edit().putString(KEY_LAST_SEEN_CHANGELOG_TAG, value).apply()
        }

    // 下载线程数——取值必须在 DOWNLOAD_THREAD_CHOICES 里，越界/非法存盘值统一回到默认。
    var downloadThreads: Int
        get() = downloadThreadsState.value
        set(value) {
            // Values outside the choices are coerced rather than rejected: setting 10 stores and
            // exposes 8.
            val v = if (value in DOWNLOAD_THREAD_CHOICES) value else DEFAULT_DOWNLOAD_THREADS
            downloadThreadsState.value = v
            sp.edit().putInt(KEY_DOWNLOAD_THREADS, v).apply()
        }

    // 下载来源模式，默认 Direct
    var downloadSourceMode: DownloadSourceMode
        get() = downloadSourceModeState.value
        set(value) {
            downloadSourceModeState.value = value
            sp.edit().putString(KEY_DOWNLOAD_SOURCE_MODE, value.name).apply()
        }

    // 媒体卡片样式，默认 Auto
    var mediaCardMode: MediaCardMode
        get() = mediaCardState.value
        set(value) {
            mediaCardState.value = value
            sp.edit().putString(KEY_MEDIA_CARD_MODE, value.name).apply()
        }

    // 网址解析渠道，默认 Auto
    var parseChannel: ParseChannel
        get() = parseChannelState.value
        set(value) {
            parseChannelState.value = value
            sp.edit().putString(KEY_PARSE_CHANNEL, value.name).apply()
        }

    // 自定义代理前缀——setter 自动 trim；空串 == 没配。
    var proxyPrefix: String
        get() = proxyPrefixState.value
        set(value) {
            // Whitespace-only input is saved as an empty string, the "not configured" value.
            val v = value.trim()
            proxyPrefixState.value = v
            sp.edit().putString(KEY_PROXY_PREFIX, v).apply()
        }

    // 镜像前缀列表。setter 自动 trim，空串回落 DEFAULT_MIRRORS。
    var mirrors: String
        get() = mirrorsState.value
        set(value) {
            // Blank input persists DEFAULT_MIRRORS explicitly, so after any set neither the state
            // nor the file holds an empty mirror list.
            val v = value.trim().ifEmpty { DEFAULT_MIRRORS }
            mirrorsState.value = v
            sp.edit().putString(KEY_MIRRORS, v).apply()
        }

    // 镜像说明是否已确认过，默认 false。
    var mirrorAcknowledged: Boolean
        get() = mirrorAcknowledgedState.value
        set(value) {
            mirrorAcknowledgedState.value = value
            sp.edit().putBoolean(KEY_MIRROR_ACKNOWLEDGED, value).apply()
        }

    private fun readPickedUris(): List<String> =
        sp.getString(KEY_PICKED_URIS, null)?.split('\n')?.filter { it.isNotBlank() } ?: emptyList()

    private fun readThemeMode(): ThemeMode {
        val raw = sp.getString(KEY_THEME_MODE, null) ?: return ThemeMode.FollowSystem
        // Lookup by name instead of valueOf avoids an exception; an unknown stored name falls back
        // to FollowSystem.
        return ThemeMode.entries.find { it.name == raw } ?: ThemeMode.FollowSystem
    }

    private fun readPalette(): PalettePreset {
        val raw = sp.getString(KEY_PALETTE, null) ?: return PalettePreset.Default
        return PalettePreset.entries.find { it.name == raw } ?: PalettePreset.Default
    }

    // 没存过或存的枚举名无效时回落 Direct。
    private fun readDownloadSourceMode(): DownloadSourceMode {
        val raw = sp.getString(KEY_DOWNLOAD_SOURCE_MODE, null)
            ?: return DownloadSourceMode.Direct
        return runCatching { DownloadSourceMode.valueOf(raw) }.getOrDefault(DownloadSourceMode.Direct)
    }

    companion object {
        private const val PREFS_FILE = "yichuan"
        private const val KEY_THEME_MODE = "theme_mode"
        private const val KEY_DYNAMIC_COLOR = "dynamic_color"
        private const val KEY_PALETTE = "palette_preset"
        private const val KEY_PICKED_URIS = "picked_uris"
        private const val KEY_RULER_PX_PER_MM = "ruler_px_per_mm"
        private const val KEY_LIQUID_GLASS = "liquid_glass"
        private const val KEY_ONBOARDED = "onboarded"
        private const val KEY_LAST_SEEN_CHANGELOG_TAG = "last_seen_changelog_tag"
        private const val KEY_DOWNLOAD_THREADS = "download_threads"
        private const val KEY_DOWNLOAD_SOURCE_MODE = "download_source_mode"
        private const val KEY_MEDIA_CARD_MODE = "media_card_mode"
        private const val KEY_PARSE_CHANNEL = "parse_channel"
        private const val KEY_PROXY_PREFIX = "proxy_prefix"
        private const val KEY_MIRRORS = "download_mirrors"
        private const val KEY_MIRROR_ACKNOWLEDGED = "mirror_acknowledged"
        private const val KEY_MIRRORS_MIGRATED = "mirrors_migrated_2025_11"
        const val DEFAULT_DOWNLOAD_THREADS = 8
        // 可选的下载线程数：2 / 4 / 8 / 12 / 16 / 32 / 64 / 128。
        val DOWNLOAD_THREAD_CHOICES = listOf(2, 4, 8, 12, 16, 32, 64, 128)

        // 默认镜像前缀列表，换行分隔；用户在设置里能改。
        const val DEFAULT_MIRRORS =
            "https://gh-proxy.com/\n" +
            "https://ghfast.top/\n" +
            "https://gh-proxy.org/"

        /**
         * Used only by migrateMirrors to recognise a stored list that still equals an earlier
         * default.
         */
        private const val LEGACY_MIRRORS_2025_11 =
            "https://gh.tryxd.cn/\n" +
            "https://gh-proxy.com/\n" +
            "https://ghfast.top/\n" +
            "https://gh-proxy.org/\n" +
            "https://ghproxy.net/"

        /**
         * The default factory throws, so reading Local without a provided instance fails at
         * composition time.
         */
        val Local = staticCompositionLocalOf<YichuanSettings> {
            error("YichuanSettings 还没注入——请在外层套 YichuanTheme")
        }

        /**
         * Uses the application context so no Activity is retained; each call builds a separate
         * instance whose states do not observe other instances' setters.
         */
        fun create(context: Context): YichuanSettings =
            YichuanSettings(
                context.applicationContext
                    .getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE),
            )

        // 给非 Compose 入口读镜像列表用，返回拆好的前缀列表。
        fun mirrorPrefixesOf(context: Context): List<String> {
            // Reads the file directly instead of through an instance, so it sees values written by
            // setters in this process, and it does not run the migration.
            val sp = context.applicationContext
                .getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)
            val raw = sp.getString(KEY_MIRRORS, null)?.takeIf { it.isNotBlank() } ?: DEFAULT_MIRRORS
            // Splits on newlines, commas and spaces, trims and deduplicates: "a, b" followed by a
            // line "b" yields [a, b].
            return mirrorPrefixes(raw)
        }
    }
}

/** Splits raw mirror text on newlines, commas and spaces into trimmed, non-empty, distinct entries. */
internal fun mirrorPrefixes(raw: String): List<String> =
    raw.split('\n', ',', ' ').map { it.trim() }.filter { it.isNotEmpty() }.distinct()

/** Remembers a [YichuanSettings] bound to the application context. */
@Composable
fun rememberYichuanSettings(): YichuanSettings {
    // Keying remember on the application context reuses one instance across recompositions; a new
    // one is created only if this call leaves and re-enters composition or the key changes.
    val context = LocalContext.current.applicationContext
    return remember(context) { YichuanSettings.create(context) }
}
