/*
 * Suspends until DownloadRunner.ensureLoaded finishes for the given context, so callers can rely
 * on the runner being loaded.
 */
package io.github.quademex.yichuan.view.tools.detail

import android.content.Context
import io.github.quademex.yichuan.view.tools.DownloadRunner

/**
 * 确保下载器运行时已加载。
 *
 * @param context 所在页的 [Context]，交给 [DownloadRunner.ensureLoaded]。
 */
internal suspend fun ensureDownloadRunnerLoaded(context: Context) {
    DownloadRunner.ensureLoaded(context)
}
