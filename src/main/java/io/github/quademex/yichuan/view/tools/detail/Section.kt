package io.github.quademex.yichuan.view.tools.detail

import androidx.compose.ui.graphics.vector.ImageVector

/** One group of facts: a title, an optional icon and its key→value rows. */
class Section(val title: String, val icon: ImageVector?, val rows: List<Pair<String, String>>)
