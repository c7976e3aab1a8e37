/*
 * Models the three outcomes of loading history: pending, loaded entries, or failure.
 */
package io.github.quademex.yichuan.view.settings

sealed interface HistoryState {
    data object Loading : HistoryState
    data class Loaded(val entries: List<HistoryEntry>) : HistoryState
    data class Failed(val detail: String) : HistoryState
}
