/*
 * Drives a process-wide update flow: it checks for a newer release, downloads and verifies the
 * APK, then hands it to the system installer, publishing each step through one StateFlow that
 * pages observe. One shared job covers checking, downloading and install retries, so only one of
 * them can run at a time. A check must end in Available before downloadAndInstall does anything,
 * because only that result keeps a ReleaseInfo in the state. The later calls (cancel,
 * retryInstall, discardDownload, recoverFromCancelledInstall, resetTransient) move the phase back
 * to a point where the user can try again.
 */
package io.github.quademex.yichuan.view.settings

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log

import io.github.quademex.yichuan.data.ReleaseInfo
import io.github.quademex.yichuan.data.UpdateCheck
import io.github.quademex.yichuan.data.UpdateChecker
import io.github.quademex.yichuan.data.UpdateDownloader
import io.github.quademex.yichuan.data.UpdateFailure
import io.github.quademex.yichuan.data.UpdateFailureKind

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * 更新检查与下载的单例驱动。按进程共享，生命周期不依赖页面。
 *
 * - [check]：异步走发布库
 * - [downloadAndInstall]：起 [UpdateService] 保活 → 下载 → 校验 → 拉起系统安装器
 * - [cancel]：用户取消，取消当前 job
 *
 * 下载进度经 [state] 暴露给页面展示。
 */
object UpdateRunner {

    private const val TAG = "Update"
    /**
     * Only Failed carries a failure. Available, and Failed states reached during download or
     * install, keep info, which the download, retry and discard paths need.
     */
    enum class Phase {
        Idle,           // 初始/无更新信息
        Checking,       // 正在 fetch 发布
        UpToDate,       // 已是最新
        Available,      // 有新版，等用户决定
        Downloading,    // 下载中
        Verifying,      // 下载完成，正在校验
        Installing,     // 校验通过，等待系统安装器前台
        Failed          // 终态错误（查看 [State.failure]）
    }

    /**
     * Each change is a copy() of the previous value, so fields not named keep their values.
     * fraction example: readBytes 5_000_000 of totalBytes 20_000_000 gives 0.25; the -1 sentinel
     * in either field gives 0.
     */
    data class State(
        val phase: Phase = Phase.Idle,
        val info: ReleaseInfo? = null,

        /** 远端最新发布标签，用于显示版本号。 */
        val remoteTag: String = "",

        // 下载进度
        val readBytes: Long = -1L,
        val totalBytes: Long = -1L,
        val speedMbPerSec: Double = 0.0,

        val failure: UpdateFailure? = null
    ) {
        /** 完成度 0~1，未知大小返回 0。 */
        val fraction: Float
            get() = if (totalBytes > 0 && readBytes > 0) {
                (readBytes.toFloat() / totalBytes).coerceIn(0f, 1f)
            } else 0f

        /**
         * Installing is not busy, because after the installer is launched nothing in this object
         * is still working.
         */
        val isBusy: Boolean
            get() = phase == Phase.Checking || phase == Phase.Downloading || phase == Phase.Verifying
    }

    /**
     * The only writer is this object; each write goes through update so that concurrent progress
     * callbacks and phase changes do not lose each other's fields.
     */
    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    /**
     * SupervisorJob keeps the scope usable after a child fails or is cancelled, so later calls can
     * still launch. IO suits the network and file work.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * This is the single guard shared by check, downloadAndInstall and retryInstall. A new launch
     * replaces it only when the previous job is no longer active.
     */
    private var job: Job? = null

    /** 异步检查远端最新发布。可重复调用；进行中则忽略。 */
    fun check(context: Context) {
        if (job?.isActive == true) {
            Log.i(TAG, "check: ignored, previous job still active")
            return
        }
        // The application context is used because the coroutine can outlive the calling page.
        val app = context.applicationContext
        Log.i(TAG, "check: start")
        // Progress and failure are reset before launching, so the page shows Checking at once and
        // no old error stays visible.
        _state.update {
            it.copy(phase = Phase.Checking, readBytes = -1, totalBytes = -1, speedMbPerSec = 0.0, failure = null)
        }
        job = scope.launch {
            when (val result = UpdateChecker.fetchLatest(app)) {
                is UpdateCheck.Newer -> {
                    Log.i(TAG, "check: result available tag=${result.info.tag}")
                    _state.update { it.copy(phase = Phase.Available, info = result.info, remoteTag = result.info.tag) }
                }
                is UpdateCheck.UpToDate -> {
                    Log.i(TAG, "check: result up to date remote=${result.remoteTag}")
                    // Clearing info makes a later downloadAndInstall or discardDownload return
                    // early until a check finds a newer release.
                    _state.update { it.copy(phase = Phase.UpToDate, info = null, remoteTag = result.remoteTag) }
                }
                is UpdateCheck.Failed -> {
                    Log.w(TAG, "check: result failed kind=${result.failure.kind}")
                    _state.update { it.copy(phase = Phase.Failed, info = null, failure = result.failure) }
                }
            }
        }
    }

    /**
     * 用户点「下载并安装」：起服务、下载 + 校验 + 拉起安装器。
     * 进行中重复调用会被忽略。
     */
    fun downloadAndInstall(context: Context) {
        // A release must have come from a check that ended in Available, or from a failed download
        // that kept it.
        val info = _state.value.info
        if (info == null) { Log.w(TAG, "download: ignored, no release info"); return }
        if (job?.isActive == true) { Log.i(TAG, "download: ignored, job still active"); return }
        val app = context.applicationContext
        Log.i(TAG, "download: start tag=${info.tag} size=${info.asset.size}")
        _state.update {
            // Seeding totalBytes from the asset size gives fraction a denominator before the first
            // progress callback arrives.
            it.copy(phase = Phase.Downloading, readBytes = -1, totalBytes = info.asset.size,
                speedMbPerSec = 0.0, failure = null)
        }

        // 起 [UpdateService] 保持进程，退出 app 时下载不中断；启动失败则标记失败并放弃下载。
        runCatching { UpdateService.start(app) }.onFailure { Log.e(TAG, "download: start service failed: ${it.message}") }
            .onFailure {
                // This second onFailure marks the state Failed. Because onFailure is inline, its
                // return leaves downloadAndInstall itself, so the job is never launched.
                _state.update { st -> st.copy(phase = Phase.Failed,
                    failure = UpdateFailure(UpdateFailureKind.UNKNOWN, "无法启动下载服务")) }
                return
            }
        job = scope.launch {
            try {
                // The progress lambda overwrites only the three progress fields. The last lambda
                // reads this coroutine's isActive, which lets the downloader notice cancel() and
                // stop with CANCELLED.
                val downloadFailure = UpdateDownloader.download(app, info, { read, total, mbps ->
                    _state.update { it.copy(readBytes = read, totalBytes = total, speedMbPerSec = mbps) }
                }, { isActive })
                if (downloadFailure != null) {
                    Log.w(TAG, "download: failed kind=${downloadFailure.kind} detail=${downloadFailure.detail}")
                    // 取消时只保留 CANCELLED，不带下载器给出的 detail
                    val realFailure = if (downloadFailure.kind ==
                        UpdateFailureKind.CANCELLED) {
                        UpdateFailure(UpdateFailureKind.CANCELLED)
                    } else {
                        downloadFailure
                    }
                    _state.update { it.copy(phase = Phase.Failed, failure = realFailure) }
                    return@launch
                }
                Log.i(TAG, "download: finished, verifying")
                _state.update { it.copy(phase = Phase.Verifying) }
                // The file is resolved from the same tag the downloader used, so verify and
                // install read the file that was just written.
                val file = UpdateDownloader.apkFile(app, info.tag)
                val verifyFailure = UpdateDownloader.verifyApk(app, file, info)
                if (verifyFailure != null) {
                    Log.w(TAG, "verify: failed kind=${verifyFailure.kind} detail=${verifyFailure.detail}")
                    _state.update { it.copy(phase = Phase.Failed, failure = verifyFailure) }
                    return@launch
                }
                Log.i(TAG, "verify: passed, handing to installer")
                // On success the phase stays Installing. Only recoverFromCancelledInstall or a new
                // state change moves it away from there.
                _state.update { it.copy(phase = Phase.Installing) }
                val installFailure = UpdateDownloader.install(app, file)
                if (installFailure != null) {
                    Log.w(TAG, "install: failed kind=${installFailure.kind} detail=${installFailure.detail}")
                    _state.update { it.copy(phase = Phase.Failed, failure = installFailure) }
                } else {
                    Log.i(TAG, "install: installer launched")
                }
            } catch (e: Throwable) {
                // Any other exception is recorded as an UNKNOWN failure without detail.
                Log.w(TAG, "run: unexpected error", e)
                _state.update { it.copy(phase = Phase.Failed, failure = UpdateFailure(UpdateFailureKind.UNKNOWN)) }
            } finally {
                // This runs on every exit, including the early return@launch paths, so the
                // foreground service is stopped when the job ends.
                UpdateService.stop(app)
            }
        }
    }

    /**
     * 从 [UpdateFailureKind.INSTALL_PERMISSION] 恢复：确认已获"安装未知应用"权限后，
     * 直接对已下载的 APK 重新拉起安装器。
     */
    fun retryInstall(context: Context) {
        val current = _state.value
        // The retry applies only to the permission failure; any other state makes the call a
        // no-op.
        if (current.phase != Phase.Failed || current.failure?.kind != UpdateFailureKind.INSTALL_PERMISSION) return
        if (job?.isActive == true) { Log.i(TAG, "retryInstall: ignored, job still active"); return }
        // info is still present because the Failed updates in the download path do not clear it.
        val info = current.info ?: run { Log.w(TAG, "retryInstall: ignored, no release info"); return }
        val app = context.applicationContext

        if (!app.packageManager.canRequestPackageInstalls()) {
            Log.i(TAG, "retryInstall: permission still not granted")
            // Nothing is written, so the page can call this again after returning from the
            // settings screen.
            return   // 权限仍未授予，保持当前 Failed 状态
        }

        Log.i(TAG, "retryInstall: permission granted, resuming install tag=${info.tag}")
        _state.update { it.copy(phase = Phase.Installing, failure = null) }

        job = scope.launch {
            try {
                // The APK already on disk is reused; this path does not download or verify again.
                val file = UpdateDownloader.apkFile(app, info.tag)
                val failure = UpdateDownloader.install(app, file)
                if (failure != null) {
                    Log.w(TAG, "retryInstall: failed kind=${failure.kind} detail=${failure.detail}")
                    _state.update { it.copy(phase = Phase.Failed, failure = failure) }
                } else {
                    Log.i(TAG, "retryInstall: installer launched")
                }
            } catch (e: Throwable) {
                Log.w(TAG, "retryInstall: unexpected error", e)
                _state.update { it.copy(phase = Phase.Failed, failure = UpdateFailure(UpdateFailureKind.UNKNOWN)) }
            } finally {
                UpdateService.stop(app)
            }
        }
    }

    /** 用户点设置页的「打开应用安装」引导。 */
    fun openInstallPermissionSettings(context: Context) {
        Log.i(TAG, "open install permission settings")
        UpdateDownloader.openInstallPermissionSettings(context.applicationContext)
    }

    /** 在外部浏览器打开发布页。 */
    fun openReleasePageInBrowser(context: Context) {
        val info = _state.value.info ?: return
        // The release tag becomes the last path segment of the page address.
        val tag = info.tag ?: return
        val url = "https://github.com/sample-owner/sample-app/releases/tag/$tag"
        Log.i(TAG, "open release page: $url")
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // runCatching ignores a failure to start the activity, so the call does nothing visible in
        // that case.
        runCatching { context.applicationContext.startActivity(intent) }
    }

    fun cancel() {
        Log.i(TAG, "cancel: requested")
        // Cancellation is cooperative. The phase changes only when the running job reacts, through
        // the isActive check or its catch block.
        job?.cancel()
        // 此处不直接写 state：下载器经 isActive 感知取消后返回 CANCELLED，由协程内标记状态
    }

    /**
     * 丢弃已下载的安装包及下载中间文件，状态回到 Available。
     *
     * 路径与 [UpdateDownloader.apkFile] 一致：APK 本体、.part 与 .part.txt。
     */
    fun discardDownload(context: Context) {
        val app = context.applicationContext
        // With no release info there is no path to delete, so the call returns before touching the
        // state.
        val tag = _state.value.info?.tag ?: return
        val apk = UpdateDownloader.apkFile(app, tag)
        // These are the finished APK and the partial-download files next to it. Deletion errors
        // are ignored one file at a time, so one failure does not stop the others.
        listOf(apk, File(apk.parentFile, apk.name + ".part"), File(apk.parentFile, apk.name + ".part.txt"))
            .forEach { runCatching { if (it.exists()) it.delete() } }
        Log.i(TAG, "discard: removed partial files for $tag")
        // The phase goes to Available whatever it was before, and info is kept so the download can
        // start again.
        _state.update { it.copy(phase = Phase.Available, failure = null) }
    }

    /**
     * 处在 Installing 态却未收到安装结果时回到 Available，让用户可以重试。
     */
    fun recoverFromCancelledInstall() {
        // Only Installing is reset. Any other phase is left as it is.
        if (_state.value.phase == Phase.Installing) {
            Log.i(TAG, "install: returned without result, back to available")
            _state.update { it.copy(phase = Phase.Available) }
        }
    }

    /**
     * 从 CANCELLED 失败态回到 Available（用户取消下载后 UI 恢复可再触发下载）。
     * 其他状态或 job 仍在运行时调用无副作用。
     */
    fun resetTransient() {
        // Resetting while a job is still active could let its later writes override Available, so
        // the call waits until no job is running.
        if (job?.isActive == true) return
        val current = _state.value
        // Only a user cancellation is treated as temporary; every other failure kind stays until a
        // new check or download.
        if (current.phase == Phase.Failed && current.failure?.kind == UpdateFailureKind.CANCELLED) {
            _state.update { it.copy(phase = Phase.Available, failure = null) }
        }
    }
}
