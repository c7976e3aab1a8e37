/*
 * Recognises encrypted audio files by name. `of` checks each kind in declaration order and returns
 * the first one whose suffix list has a case-insensitive `endsWith` match, so "Song.QMCFLAC" gives
 * QMC. A name that matches no suffix gives null.
 */
package io.github.quademex.yichuan.audio

/**
 * 各家加密音频格式：[displayName] 是哪一家，[suffixes] 是这一家会落盘的文件尾（小写、带点）。
 * 不在这里的 .kgg、.mflac、.mgg 不支持。
 */
enum class LockKind(val displayName: String, val suffixes: List<String>) {
    KGM("酷狗", listOf(".kgm", ".kgma")),
    NCM("网易云", listOf(".ncm")),
    QMC(
        "QQ 音乐",
        listOf(".qmc0", ".qmc2", ".qmc3", ".qmc4", ".qmc6", ".qmc8", ".qmcflac", ".qmcogg", ".tkm"),
    ),
    KWM("酷我", listOf(".kwm"));

    companion object {
        /** 按文件名的尾认出是哪一家；认不出返回 null。 */
        fun of(fileName: String): LockKind? =
            entries.firstOrNull { kind -> kind.suffixes.any { fileName.endsWith(it, ignoreCase = true) } }
    }
}
