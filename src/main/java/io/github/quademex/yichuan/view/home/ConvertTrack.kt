/*
 * Turns one encrypted track into a plain audio file in the 音乐 folder. `convertTrack` looks up a
 * LockDecoder for the track's kind and wraps the source in CountingStream and then the decoder. It
 * sniffs the decoded format, copies the bytes into a pending MediaStoreOutput file and publishes
 * it. Because `decoders` is empty, every call ends at that first lookup with Failed. Failures
 * before the copy return Failed without creating a file; failures during the copy abort the
 * pending file.
 */
package io.github.quademex.yichuan.view.home

import android.content.Context
import io.github.quademex.yichuan.audio.LockKind
import io.github.quademex.yichuan.audio.MediaStoreOutput
import io.github.quademex.yichuan.data.ConvertOrigin
import java.io.BufferedInputStream
import java.io.FilterInputStream
import java.io.InputStream
import java.util.concurrent.CancellationException

/** 转出的文件放在「下载/易川」下的这个子资料夹。 */
const val CONVERT_SUBDIR = "音乐"

/** 一种加密格式的解密：把源文件的字节流还原成原本的音频字节流。 */
fun interface LockDecoder {
    fun open(source: InputStream): InputStream
}

/** 已接上的解密。这个版本不含任何一家的解密，所以是空的。 */
private val decoders: Map<LockKind, LockDecoder> = emptyMap()

/**
 * 转换一首：解密、认出还原后的音频格式、经 [MediaStoreOutput] 写进「下载/易川/音乐」并发布，再记下起源。
 * 每写一块就报一次 [progress]（已读源字节, 源总字节）；它返回 false 时删掉半成品并抛 [CancellationException]。
 * 这个版本不解密：没有对应解密的格式直接返回 [ConvertResult.Failed]，什么也不写。
 *
 * 阻塞——放在后台线程调用。
 */
fun convertTrack(
    context: Context,
    track: Track,
    progress: (read: Long, total: Long) -> Boolean,
): ConvertResult {
    val decoder = decoders[track.kind]
        ?: return ConvertResult.Failed("这个版本不解密${track.kind.displayName} ${track.kind.name} 格式，没有写出文件")
    // A missing or unreadable URI becomes a Failed result rather than an exception.
    val source = runCatching { context.contentResolver.openInputStream(track.uri) }.getOrNull()
        ?: return ConvertResult.Failed("读不到源文件：${track.name}")
    // `use` closes the source on every exit, including the early returns inside the block.
    return source.use { raw ->
        val counted = CountingStream(raw)
        // Buffered so that sniffAudio can mark and reset. An error raised while opening the
        // decoder becomes Failed.
        val plain = runCatching { BufferedInputStream(decoder.open(counted)) }.getOrElse {
            return ConvertResult.Failed("解密失败：${it.message ?: it.javaClass.simpleName}")
        }
        val (ext, mime) = plain.sniffAudio()
            ?: return ConvertResult.Failed("解出的内容认不出是哪种音频，没有写出文件")
        // Example: "a.b.kgm" sniffed as flac becomes "a.b.flac". A name with no dot keeps the
        // whole name as its stem.
        val outName = "${track.name.substringBeforeLast('.')}.$ext"
        val handle = runCatching { MediaStoreOutput.create(context, outName, mime, CONVERT_SUBDIR) }.getOrElse {
            return ConvertResult.Failed(it.message ?: "建不了输出文件")
        }
        var written = 0L
        try {
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val n = plain.read(buffer)
                if (n < 0) break
                handle.stream.write(buffer, 0, n)
                written += n
                // Progress reports source bytes read, not bytes written, so it is measured against
                // track.bytes even when the decoded size differs. The buffer reads ahead, so count
                // can run slightly ahead of what has been written.
                if (!progress(counted.count, track.bytes)) throw CancellationException("已取消")
            }
            // Closed before publish, so every byte is flushed before the file becomes visible.
            handle.stream.close()
            MediaStoreOutput.publish(context, handle)
        } catch (e: Throwable) {
            MediaStoreOutput.abort(context, handle)
            // Cancellation is rethrown after the abort; any other error becomes Failed.
            if (e is CancellationException) throw e
            return ConvertResult.Failed("转换失败：${e.message ?: e.javaClass.simpleName}")
        }
        // The origin is recorded under the name the store kept, which can differ from outName
        // after a name clash.
        ConvertOrigin.record(context, handle.displayName, track.kind, track.name)
        // Size is the number of decoded bytes written; the time is in seconds since the epoch.
        ConvertResult.Done(Converted(handle.uri, handle.displayName, written, System.currentTimeMillis() / 1000))
    }
}

/** Counts the bytes read through it, so progress follows the source file. */
private class CountingStream(source: InputStream) : FilterInputStream(source) {
    var count = 0L
        private set

    /**
     * Only real bytes are counted: -1 at the end of the stream adds nothing.
     */
    override fun read(): Int = super.read().also { if (it >= 0) count++ }

    override fun read(b: ByteArray, off: Int, len: Int): Int =
        super.read(b, off, len).also { if (it > 0) count += it }
}

/** Peeks at the head of the decoded stream: (file extension, MIME type), or null if unknown. */
private fun BufferedInputStream.sniffAudio(): Pair<String, String>? {
    // mark(16) covers the 12 bytes read below, so reset returns to the start and the copy still
    // sees the whole stream.
    mark(16)
    val head = ByteArray(12)
    var got = 0
    // Loops because read may return fewer bytes than asked. A short stream leaves got below 12, so
    // ascii checks past that point fail instead of matching leftover zeros.
    while (got < head.size) {
        val n = read(head, got, head.size - got)
        if (n <= 0) break
        got += n
    }
    reset()
    fun ascii(at: Int, text: String) =
        got >= at + text.length && text.indices.all { head[at + it] == text[it].code.toByte() }
    return when {
        ascii(0, "fLaC") -> "flac" to "audio/flac"
        ascii(0, "OggS") -> "ogg" to "audio/ogg"
        ascii(0, "RIFF") -> "wav" to "audio/wav"
        // MP4 puts a 4-byte box size first, so "ftyp" is checked at offset 4.
        ascii(4, "ftyp") -> "m4a" to "audio/mp4"
        ascii(0, "ID3") -> "mp3" to "audio/mpeg"
        // A bare MPEG audio frame starts with 11 set sync bits.
        got >= 2 && head[0] == 0xFF.toByte() && (head[1].toInt() and 0xE0) == 0xE0 -> "mp3" to "audio/mpeg"
        else -> null
    }
}
