package io.github.quademex.yichuan.view.home

/**
 * 上一次的扫描结果，以 rescan / refresh 两个令牌为键：令牌都没变就复用，任一变了就不中。
 * 只留最近一次。
 */
object TrackScanCache {
    private var rescan = 0
    private var refresh = 0
    private var result: ScanResult? = null

    @Synchronized
    fun get(rescan: Int, refresh: Int): ScanResult? =
        result?.takeIf { rescan == this.rescan && refresh == this.refresh }

    @Synchronized
    fun put(rescan: Int, refresh: Int, result: ScanResult) {
        this.rescan = rescan
        this.refresh = refresh
        this.result = result
    }
}
