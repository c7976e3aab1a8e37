package io.github.quademex.yichuan.view.home

/** Tags read from a media file. */
internal data class ParsedTags(
    val title: String? = null,
    val artist: String? = null,
    val album: String? = null,
    val cover: ByteArray? = null,
    val lyrics: String? = null,
    /** Where the current lyrics (if any) came from. */
    val lyricsFrom: String? = null,
    /** Which reader filled the fields above. */
    val tagKind: String? = null,
)
