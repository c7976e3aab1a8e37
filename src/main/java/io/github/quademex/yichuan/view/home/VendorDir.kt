/*
 * Pairs a lock kind with an ordered list of candidate paths and treats the first one as primary.
 */
package io.github.quademex.yichuan.view.home

import io.github.quademex.yichuan.audio.LockKind

data class VendorDir(val kind: LockKind, val candidates: List<String>) {
    /**
     * Throws NoSuchElementException if candidates is empty.
     */
    val primaryPath: String get() = candidates.first()
}
