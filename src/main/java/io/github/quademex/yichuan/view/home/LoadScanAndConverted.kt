package io.github.quademex.yichuan.view.home

import android.content.Context
import androidx.compose.runtime.MutableIntState

/**
 * Loads the scanned tracks (reused from [TrackScanCache] for the current rescan/refresh tokens,
 * otherwise scanned and cached) together with the converted files.
 */
suspend fun loadScanAndConverted(
    appContext: Context,
    rescanToken: MutableIntState,
    refreshToken: MutableIntState,
): Pair<ScanResult, List<Converted>> {
    // Bumping either token makes this lookup miss and forces a fresh scan.
    val hit = TrackScanCache.get(rescanToken.intValue, refreshToken.intValue)
    val scan = if (hit != null) {
        hit
    } else {
        val scanned = scanTracks()
        TrackScanCache.put(rescanToken.intValue, refreshToken.intValue, scanned)
        scanned
    }
    // Converted files are queried on every call; only the scan is cached.
    return scan to queryConverted(appContext)
}
