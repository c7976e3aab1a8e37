/*
 * Groups a title, label-value rows whose values may be null, dependency name pairs and a note
 * about the dependencies.
 */
package io.github.quademex.yichuan.view.settings

internal data class AppInfo(
    val title: String,
    val rows: List<Pair<String, String?>>,
    val deps: List<Pair<String, String>>,
    val depsNote: String,
)
