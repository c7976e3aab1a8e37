/*
 * Remembers, per output name, which lock kind and which of its suffixes a conversion came from,
 * stored as one NUL-joined string in private app preferences; record writes it and lookup splits
 * it back into an Origin.
 */
package io.github.quademex.yichuan.data

import android.content.Context
import android.content.SharedPreferences

import io.github.quademex.yichuan.audio.LockKind

/**
 * 一笔转换的**起源记录**：在转换当刻把"输出名 → 家 + 尾"记进 SharedPreferences，供之后据输出名查回。
 * 同名输出会互相覆盖此记录；查不中即返 null。
 */
object ConvertOrigin {

    /** 查得的起源——一家（[platform] 存 [LockKind.displayName]）+ 一支尾（[suffix] 存 [LockKind.suffixes] 的元素）。 */
    data class Origin(
        val platform: String,
        val suffix: String,
    ) {
        val label: String get() = "$platform $suffix"
    }

    /** 记一笔起源（[outputName]=输出档显示名、[lock]=所选的家、[sourceName]=源文件名定尾）。
     *  源文件名不以 [lock] 的任一尾结尾则不录。 */
    fun record(context: Context, outputName: String, lock: LockKind, sourceName: String) {
        // Takes the first listed suffix that matches case-insensitively; with no match nothing is
        // written and any older entry stays.
        val suffix = lock.suffixes.firstOrNull { sourceName.endsWith(it, ignoreCase = true) } ?: return
        prefs(context).edit()
            .putString(KEY_PREFIX + outputName, "${lock.displayName}$SEPARATOR$suffix")
            .apply()
    }

    /** 据输出档显示名查起源；无记录或格式坏皆 null。 */
    fun lookup(context: Context, outputName: String): Origin? {
        val raw = prefs(context).getString(KEY_PREFIX + outputName, null) ?: return null
        val parts = raw.split(SEPARATOR)
        // A platform name or suffix containing NUL splits into more than two parts, so lookup
        // returns null.
        return if (parts.size != 2 || parts[0].isBlank() || parts[1].isBlank()) null else Origin(parts[0], parts[1])
    }

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)

    private const val PREFS_FILE = "yichuan"
    private const val KEY_PREFIX = "origin:"
    private val SEPARATOR = '\u0000'
}
