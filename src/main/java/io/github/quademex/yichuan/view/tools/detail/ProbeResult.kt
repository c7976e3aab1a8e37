package io.github.quademex.yichuan.view.tools.detail

/**
 * Pairs a label with a short summary string and a longer detail string.
 */
private data class ProbeResult(val label: String, val summary: String, val detail: String)
