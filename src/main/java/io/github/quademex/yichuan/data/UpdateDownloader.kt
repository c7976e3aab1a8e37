/*
 * Downloads an update package from an ordered list of sources, checks the downloaded file and
 * hands it to the system installer, reporting each outcome as an UpdateFailure, or null on
 * success. download reads the user's settings to build the source list and choose a segment count.
 * For each attempt it asks DownloadEngine to fill a ".part" file, which is kept beside a state
 * file. Only when the part file reaches the expected size is it renamed to the final APK.
 * verifyApk then checks the package name, requires a higher versionCode and compares signer
 * certificate hashes. install does not check the file itself, so verifyApk is the step that
 * validates it before install launches the installer through a FileProvider URI.
 */
package io.github.quademex.yichuan.data

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import android.util.Log
import androidx.core.content.FileProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

/**
 * 下载、校验并安装更新包。按设置的下载模式依次尝试各个源，失败时重试、缩减分段或换下一源；
 * 下载完成后校验文件大小，安装前校验包名、版本号和签名证书。
 */
object UpdateDownloader {

    /**
     * Subdirectory of the app cache that holds finished packages and their part and state files.
     */
    const val CACHE_SUBDIR = "updates"

    private const val OWNER = "sample-owner"
    private const val REPO = "sample-app"
    private const val USER_AGENT = "Example-Android-Updater"

    /** 同一源失败几次就跳过；最后一个源不跳过。 */
    private const val MAX_FAILURES_PER_SOURCE = 2
    /**
     * Upper bound on attempts for one source. The failure counter below can end a source sooner.
     */
    private const val MAX_ATTEMPTS = 3
    /**
     * Upper limit for the configured thread count, enforced with coerceIn in download.
     */
    private const val MAX_SEGMENTS = 128
    /** 镜像源最多使用的分段数。 */
    private const val MIRROR_SEGMENTS = 4

    /**
     * label also serves as the key of the per-source failure counter, so the labels built in
     * buildSources must stay distinct.
     */
    private data class DownloadSource(
        val url: String,
        val label: String,
        val kind: SourceKind,
    )

    /**
     * The kind decides how many segments an attempt may use.
     */
    private enum class SourceKind { RELEASE, PROXY, MIRROR, API }

    fun apkFile(context: Context, tag: String): File {
        // Each character outside letters, digits, dot, underscore and dash becomes an underscore,
        // so "v1.2/beta" gives "yichuan-v1.2_beta.apk". Only a blank tag falls back to "latest"; a
        // tag of spaces becomes underscores, so it is not blank.
        val safeTag = tag.replace(Regex("[^A-Za-z0-9._-]"), "_").ifBlank { "latest" }
        return File(File(context.cacheDir, CACHE_SUBDIR), "yichuan-$safeTag.apk")
    }

    /**
     * The part and state names derive from the target, so a later call for the same tag finds the
     * same files.
     */
    private fun partFile(target: File) = File(target.parentFile, target.name + ".part")
    private fun stateFile(target: File) = File(target.parentFile, target.name + ".part.txt")

    /**
     * 下载更新包。成功返回 null，否则返回最后一次的失败原因。
     */
    fun download(
        context: Context,
        info: ReleaseInfo,
        onProgress: (downloaded: Long, total: Long, speed: Double) -> Unit,
        isActive: () -> Boolean,
    ): UpdateFailure? {
        val target = apkFile(context, info.tag)
        target.parentFile?.mkdirs()
        val part = partFile(target)
        val state = stateFile(target)
        val settings = YichuanSettings.create(context)
        // A setting of 0 becomes 1 and 500 becomes 128.
        val configuredThreads = settings.downloadThreads.coerceIn(1, MAX_SEGMENTS)
        val sources = buildSources(info, settings.downloadSourceMode, settings.proxyPrefix, settings.mirrors)
        Log.i(TAG, "download: start tag=${info.tag} expected=${info.asset.size} target=${target.absolutePath}")
        Log.i(TAG, "download: threads=$configuredThreads (configured)")
        Log.i(TAG,
            "download: sources=[${sources.joinToString { it.label }}] mode=${settings.downloadSourceMode}",
        )
        var lastFailure: UpdateFailure? = null
        // Counts failed attempts per source label over the whole call.
        val sourceFailures = mutableMapOf<String, Int>()
        // 大小未知时同步去问一次服务器（取 Content-Range 总量），跨源重试时可复用第一次的结果。
        var total = info.asset.size

        sourceLoop@ for (source in sources) {
            // The size is probed only while it is still unknown. A source whose probe fails gets
            // no attempts and is skipped.
            if (total <= 0) {
                total = probeTotal(source)
                if (total <= 0) {
                    Log.w(TAG, "download: cannot resolve size from ${source.label}")
                    lastFailure = UpdateFailure(UpdateFailureKind.API, "拿不到安装包大小")
                    continue
                }
            }
            // 镜像最多 MIRROR_SEGMENTS 段；API 端点只用单段；直连 / proxy 用配置的段数。
            var attemptSegments = when (source.kind) {
                SourceKind.MIRROR -> minOf(configuredThreads, MIRROR_SEGMENTS)
                SourceKind.API -> 1
                SourceKind.RELEASE, SourceKind.PROXY -> configuredThreads
            }

            for (attempt in 1..MAX_ATTEMPTS) {
                if (!isActive()) {
                    Log.i(TAG, "download: cancelled before attempt=$attempt")
                    return UpdateFailure(UpdateFailureKind.CANCELLED)
                }
                Log.i(TAG, "download: attempt=$attempt/$MAX_ATTEMPTS segments=$attemptSegments source=${source.label}")
                // Updated from the progress callback. It records whether this attempt received any
                // bytes, which decides how far the segment count is cut after a network failure.
                var attemptBytes = 0L
                // A fresh Run per attempt lets the progress callback request cancellation of just
                // this attempt.
                val run = DownloadEngine.Run()
                val request = DownloadEngine.Request(
                    url = source.url,
                    partFile = part,
                    stateFile = state,
                    total = total,
                    segments = attemptSegments,
                    headers = mapOf(
                        "User-Agent" to USER_AGENT,
                        "Accept" to "*/*",
                    ),
                    key = info.tag,
                )
                // Cancellation is requested through run.cancel inside the callback rather than by
                // throwing, and the engine's result is then handled in the when below.
                val res = DownloadEngine.run(request, run) { downloaded, t, speed ->
                    attemptBytes = downloaded
                    if (isActive()) {
                        onProgress(downloaded, t, speed)
                    } else {
                        run.cancel()
                    }
                }
                when (res) {
                    is DownloadEngine.Result.Complete -> {
                        // The engine's Complete result is checked against the expected size,
                        // because a source can end the transfer early or serve a different file.
                        val got = part.length()
                        if (total > 0 && got != total) {
                            Log.w(TAG, "download: size mismatch from ${source.label} got=$got want=$total")
                            // Both files are shared by every source, so they are removed here and
                            // the next source does not see this source's bytes.
                            part.delete(); state.delete()
                            lastFailure = UpdateFailure(UpdateFailureKind.NETWORK, "这台镜像给的文件不完整（$got/$total 字节）")
                            continue@sourceLoop  // 直接换下一源，不计入该源的失败次数
                        }
                        // File.renameTo does not reliably replace an existing file, so the old
                        // package is removed first.
                        if (target.exists() && !target.delete()) {
                            return UpdateFailure(UpdateFailureKind.DISK, "无法覆盖旧安装包")
                        }
                        if (!part.renameTo(target)) {
                            return UpdateFailure(UpdateFailureKind.DISK, "无法重命名临时文件")
                        }
                        state.delete()
                        // A final report with speed 0.0 so progress shows total of total after the
                        // rename.
                        onProgress(total, total, 0.0)
                        Log.i(TAG, "download: complete tag=${info.tag} bytes=${target.length()}")
                        return null
                    }
                    DownloadEngine.Result.Cancelled -> {
                        Log.i(TAG, "download: cancelled at attempt=$attempt")
                        return UpdateFailure(UpdateFailureKind.CANCELLED)
                    }
                    is DownloadEngine.Result.Failed -> {
                        Log.w(TAG, "download: fail kind=${res.kind} detail=${res.detail}")
                        // A disk failure ends the whole download, because switching sources would
                        // not help.
                        if (res.kind == DownloadEngine.Kind.DISK) {
                            return UpdateFailure(UpdateFailureKind.DISK, res.detail)
                        } else if (res.kind == DownloadEngine.Kind.RANGE_UNSUPPORTED) {
                            // Range 不支持：先退到单段重试，不计入该源的失败次数。
                            lastFailure = UpdateFailure(UpdateFailureKind.NETWORK, res.detail)
                            if (attemptSegments > 1) {
                                Log.i(TAG, "download: range unsupported, fall back to single connection")
                                // Data and state laid out for several segments are discarded
                                // before the single-connection retry.
                                part.delete(); state.delete()
                                attemptSegments = 1
                                // This retry still uses up an attempt of the inner loop, so if it
                                // happens on the last attempt the source is finished.
                                continue
                            }
                            // 单段也不行 → 下一源
                            break
                        } else if (res.kind == DownloadEngine.Kind.NETWORK) {
                            lastFailure = UpdateFailure(UpdateFailureKind.NETWORK, res.detail)
                        } else if (res.kind == DownloadEngine.Kind.NOT_FOUND) {
                            // 地址已失效，重试也没用 → 直接换下一源。
                            lastFailure = UpdateFailure(UpdateFailureKind.NETWORK, "地址已失效")
                            break
                        }
                        val failures = sourceFailures[source.label] ?: 0
                        sourceFailures[source.label] = failures + 1
                        // Identity comparison with the last list element. Only that source may
                        // keep going past MAX_FAILURES_PER_SOURCE.
                        val isLastSource = sources.lastOrNull() === source
                        // With the limit at 2, any other source stops after its second counted
                        // failure, with no backoff, and the loop moves to the next source.
                        if (failures + 1 >= MAX_FAILURES_PER_SOURCE && !isLastSource) {
                            Log.i(TAG, "download: skip ${source.label} after ${failures + 1} failures")
                            continue@sourceLoop
                        }
                        // No sleep follows the final attempt.
                        if (attempt < MAX_ATTEMPTS) {
                            // 网络失败后缩减段数；本次一个字节都没拿到就直接退到单段。
                            if (lastFailure?.kind == UpdateFailureKind.NETWORK && attemptSegments > 1) {
                                // For example, 8 segments become 4 if this attempt received bytes
                                // and 1 if it received none. A single segment stays at 1.
                                val reduced = if (attemptBytes <= 0L) 1 else (attemptSegments / 2).coerceAtLeast(1)
                                if (reduced != attemptSegments) {
                                    Log.i(TAG, "download: reduce segments $attemptSegments -> $reduced (attemptBytes=$attemptBytes) after network failure")
                                    attemptSegments = reduced
                                }
                            }
                            // 指数退避后重试。
                            val backoff = 1000L shl (attempt - 1)
                            // The wait is 1000 ms after attempt 1 and 2000 ms after attempt 2.
                            Log.i(TAG, "download: backoff=${backoff}ms before retry")
                            // The interrupt flag is restored so callers still see it, and the
                            // interrupt is reported as a cancellation.
                            try { Thread.sleep(backoff) } catch (interrupted: InterruptedException) {
                                Thread.currentThread().interrupt()
                                return UpdateFailure(UpdateFailureKind.CANCELLED)
                            }
                        }
                    }
                }
            }
            Log.w(TAG, "download: source=${source.label} exhausted, last=${lastFailure?.kind}")
        }
        // Reached only when every source gave up. The value is the reason recorded most recently.
        return lastFailure
    }

    /**
     * 探测总大小：发 `Range: bytes=0-0` 的 GET，优先取 Content-Range 里的总量，拿不到就用
     * Content-Length。失败返回 0。
     */
    private fun probeTotal(source: DownloadSource): Long {
        try {
            val connection = (URL(source.url).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                setRequestProperty("User-Agent", USER_AGENT)
                // With a single-byte range a supporting server answers 206 with a Content-Range
                // such as "bytes 0-0/52428800", which yields 52428800.
                setRequestProperty("Range", "bytes=0-0")
                connectTimeout = DownloadEngine.CONNECT_TIMEOUT_MS
                readTimeout = DownloadEngine.READ_TIMEOUT_MS
                instanceFollowRedirects = true
            }
            return try {
                val code = connection.responseCode
                // A 200 means the range was ignored. Content-Range is then normally absent and
                // Content-Length gives the full size, or -1 if the server omits it, which the
                // caller treats as unknown.
                if (code != 206 && code != 200) {
                    Log.w(TAG, "probe: HTTP $code from ${source.label}")
                    0L
                } else {
                    val cr = connection.getHeaderField("Content-Range") // bytes 0-0/TOTAL
                    val total = cr?.substringAfterLast('/')?.trim()?.toLongOrNull() ?: 0L
                    if (total > 0) total else connection.contentLengthLong
                }
            } finally {
                // The connection is always released, whether or not the headers could be parsed.
                connection.disconnect()
            }
        } catch (ex: Throwable) {
            Log.w(TAG, "probe: failed from ${source.label}: ${ex.message}")
            return 0L
        }
    }

    /** 构建下载源列表（直连 / proxy / mirrors[] / API），按 mode 决定优先级。 */
    private fun buildSources(
        info: ReleaseInfo,
        mode: DownloadSourceMode,
        proxyPrefix: String,
        mirrorRaw: String,
    ): List<DownloadSource> {
        // release = release 附件直链
        val release = DownloadSource(info.asset.url, "release", SourceKind.RELEASE)
        // api = REST 资产端点，只在资产 id 有效时加入
        val api = if (info.asset.id > 0) DownloadSource(
            "${UpdateChecker.apiBase}/repos/$OWNER/$REPO/releases/assets/${info.asset.id}",
            "api-asset",
            SourceKind.API,
        ) else null
        // A prefix of only whitespace counts as not configured.
        val proxyPrefixNorm = proxyPrefix.trim()
        // proxy = 设置里配的代理前缀拼上 release URL；没配就 null，不进列表。
        val proxy = if (proxyPrefixNorm.isNotEmpty()) {
            DownloadSource(joinPrefix(proxyPrefixNorm, info.asset.url), "proxy", SourceKind.PROXY)
        } else null
        // mirrors = 设置里的每个镜像前缀拼上 release URL，按设置顺序编号。
        val mirrorList = mirrorPrefixes(mirrorRaw).mapIndexed { i, p ->
            DownloadSource(joinPrefix(p, info.asset.url), "mirror${i + 1}", SourceKind.MIRROR)
        }

        // The list order is the order download tries the sources. In every mode the release link
        // is included, and api follows only when the asset id is positive.
        return when (mode) {
            // Direct ignores any configured proxy and mirrors.
            DownloadSourceMode.Direct -> listOfNotNull(release, api)
            // Proxy：用户自定义代理 → 官方 release → API 兜底
            DownloadSourceMode.Proxy -> listOfNotNull(proxy, release, api)
            // Mirror：下载站镜像（按设置顺序） → 官方 release → API
            DownloadSourceMode.Mirror -> mirrorList + listOfNotNull(release, api)
        }
    }

    /**
     * Trailing slashes on the prefix collapse to exactly one, and the full release URL is appended
     * unchanged after it.
     */
    private fun joinPrefix(prefix: String, rawUrl: String) = prefix.trimEnd('/') + '/' + rawUrl

    /**
     * 下载完校验：包名与本机一致、versionCode 比本机新、签名证书 SHA-256 与本机一致。
     */
    fun verifyApk(context: Context, file: File, info: ReleaseInfo): UpdateFailure? {
        Log.i(TAG, "verify: start path=${file.absolutePath} length=${file.length()} tag=${info.tag}")
        // A missing or zero-length file fails before any parsing.
        if (!file.isFile || file.length() == 0L) {
            Log.w(TAG, "verify: missing or empty file")
            return UpdateFailure(UpdateFailureKind.DISK, "安装包为空")
        }
        val pm = context.packageManager
        val archive = try {
            pm.getPackageArchiveInfo(file.absolutePath, 0)
        } catch (t: Throwable) {
            Log.w(TAG, "verify: getPackageArchiveInfo threw", t); null
        }
            ?: run {
                Log.w(TAG, "verify: cannot parse archive")
                // 解析不了说明下到的不是 APK：删掉文件，按网络错误返回。
                file.delete()
                return UpdateFailure(UpdateFailureKind.NETWORK, "下载到的文件不是安装包，已删掉，换个源重试")
            }
        Log.i(TAG, "verify: archive package=${archive.packageName}")
        if (archive.packageName != context.packageName) {
            Log.w(TAG, "verify: package mismatch archive=${archive.packageName} local=${context.packageName}")
            // A package with a different name is rejected before its version and signature are
            // examined.
            return UpdateFailure(UpdateFailureKind.VERSION_MISMATCH, "这个安装包不是易川，已停止")
        }
        // longVersionCode includes the major version bits, so it is compared as a Long against the
        // installed code.
        val archiveCode = archive.longVersionCode
        val installedCode = UpdateChecker.localVersionCode(context)
        Log.i(TAG, "verify: versionCode archive=$archiveCode local=$installedCode")
        // An equal versionCode is rejected too, so a reinstall of the current build never passes.
        if (archiveCode <= installedCode) {
            Log.w(TAG, "verify: version not newer archive=$archiveCode local=$installedCode")
            return UpdateFailure(UpdateFailureKind.VERSION_MISMATCH, "这个安装包的版本比本机还旧")
        }
        Log.i(TAG, "verify: package/version ok")
        // Signatures are checked last, only after the cheaper name and version checks pass.
        return verifySignature(context, file, pm)
    }

    /**
     * A null or empty certificate list on either side is a failure, so an unreadable signature can
     * never count as a match.
     */
    private fun verifySignature(context: Context, apk: File, pm: PackageManager): UpdateFailure? {
        val installed = certSha256(context, pm, apkPath = null) ?: run {
            Log.w(TAG, "verify: cannot read installed signature")
            return UpdateFailure(UpdateFailureKind.SIGNATURE, "读不到本机签名")
        }
        if (installed.isEmpty()) {
            Log.w(TAG, "verify: cannot read installed signature")
            return UpdateFailure(UpdateFailureKind.SIGNATURE, "读不到本机签名")
        }
        val archiveSig = certSha256(context, pm, apk.absolutePath) ?: run {
            Log.w(TAG, "verify: cannot read archive signature")
            return UpdateFailure(UpdateFailureKind.SIGNATURE, "读不到安装包签名")
        }
        if (archiveSig.isEmpty()) {
            Log.w(TAG, "verify: cannot read archive signature")
            return UpdateFailure(UpdateFailureKind.SIGNATURE, "读不到安装包签名")
        }
        // Sets are compared, so signer order and duplicates do not matter. Every signer hash has
        // to match, with none extra on either side.
        if (installed.toSet() != archiveSig.toSet()) {
            Log.w(TAG, "verify: certificate mismatch installed=$installed archive=$archiveSig")
            return UpdateFailure(UpdateFailureKind.SIGNATURE, "证书不一致")
        }
        Log.i(TAG, "verify: signature ok")
        return null
    }

    /**
     * A null apkPath reads the installed app, and any other value reads the archive at that path.
     * The two calls return hashes in the same format, so the results can be compared directly.
     */
    private fun certSha256(context: Context, pm: PackageManager, apkPath: String?): List<String>? {
        val recent = try {
            if (apkPath == null) {
                pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
            } else {
                pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNING_CERTIFICATES)
            }
        } catch (_: Throwable) { null }
        // apkContentsSigners lists the current signers. Any earlier signing history is not
        // included.
        val recentSigs = recent?.signingInfo?.apkContentsSigners
        if (recentSigs != null && recentSigs.isNotEmpty()) {
            // 每个签名者证书都算 SHA-256 参与比对。
            return recentSigs.mapNotNull { sha256(it.toByteArray()) }
        }
        // 读不到新式签名信息时退回旧的 GET_SIGNATURES。
        val legacy = try {
            if (apkPath == null) {
                pm.getPackageInfo(context.packageName, @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES)
            } else {
                pm.getPackageArchiveInfo(apkPath, @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES)
            }
        } catch (_: Throwable) { null }
        val legacySigs = legacy?.signatures
        // An empty legacy array returns an empty list, which verifySignature rejects.
        if (legacySigs != null) {
            return legacySigs.mapNotNull { sha256(it.toByteArray()) }
        }
        // null means neither query returned signer data, for example when both lookups threw.
        return null
    }

    private fun sha256(bytes: ByteArray): String? = try {
        val hash = MessageDigest.getInstance("SHA-256").digest(bytes)
        // The mask stops sign extension, so byte -128 prints as "80" rather than "ffffff80". The
        // result is 64 lowercase hex characters.
        hash.joinToString("") { "%02x".format(it.toInt() and 0xff) }
    } catch (_: Throwable) { null }

    fun install(context: Context, file: File): UpdateFailure? {
        // canRequestPackageInstalls reports whether the user has let this app install packages.
        val allowed = context.packageManager.canRequestPackageInstalls()
        Log.i(TAG, "install: start allowed=$allowed file=${file.absolutePath} length=${file.length()}")
        if (!allowed) {
            Log.w(TAG, "install: unknown-sources permission not granted, opening settings")
            // Without the permission, the settings page is opened and a failure is returned.
            // install has to be called again after the user grants it.
            openInstallPermissionSettings(context)
            return UpdateFailure(UpdateFailureKind.INSTALL_PERMISSION)
        }
        val uri = try {
            // getUriForFile throws if no provider with this authority is declared or the file lies
            // outside its configured paths.
            FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        } catch (ex: Throwable) {
            Log.w(TAG, "install: FileProvider failed", ex)
            return UpdateFailure(UpdateFailureKind.INSTALL_PERMISSION, "系统组件没准备好，重启应用再试")
        }
        Log.i(TAG, "install: uri=$uri")
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // The installer can read the file only through this URI grant.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // NEW_TASK lets a non-Activity context start the installer.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        return try {
            context.startActivity(intent)
            Log.i(TAG, "install: installer activity started")
            // null means the installer screen was started. It does not mean the installation
            // finished.
            null
        } catch (ex: ActivityNotFoundException) {
            Log.w(TAG, "install: no installer activity", ex)
            UpdateFailure(UpdateFailureKind.INSTALL_PERMISSION, "系统组件没准备好，重启应用再试")
        } catch (ex: SecurityException) {
            Log.w(TAG, "install: startActivity denied", ex)
            UpdateFailure(UpdateFailureKind.INSTALL_PERMISSION, "系统组件没准备好，重启应用再试")
        }
    }

    fun openInstallPermissionSettings(context: Context) {
        Log.i(TAG, "install: open unknown-sources settings")
        // The "package:" URI opens the unknown-sources toggle for this app only.
        val intent = Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:${context.packageName}"),
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(intent)
        } catch (ex: ActivityNotFoundException) {
            // 没有「安装未知应用」设置页时，退到系统安全设置页。
            Log.w(TAG, "install: unknown-sources page missing, fallback to security settings", ex)
            try {
                context.startActivity(Intent(Settings.ACTION_SECURITY_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            } catch (e2: Throwable) {
                Log.w(TAG, "install: cannot open any settings page", e2)
            }
        }
    }

    /**
     * Log tag used by every message in this object.
     */
    private const val TAG = "Update"
}
