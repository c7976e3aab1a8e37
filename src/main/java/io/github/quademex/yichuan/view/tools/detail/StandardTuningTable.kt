/*
 * Adds no layout of its own and delegates all content to
 * ComposableSingletonsTunerTool.standardTuningsRows.
 */
package io.github.quademex.yichuan.view.tools.detail

import androidx.compose.runtime.Composable

/** 调音器的标准调弦参考表：吉他、贝斯、尤克里里各弦的音名与频率。 */
@Composable
internal fun StandardTuningTable() {
    ComposableSingletonsTunerTool.standardTuningsRows()
}
