package io.github.quademex.yichuan.view.home

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri

/** Bytes read from the head of a file for the hand-rolled tag parsers; the cap bounds memory
 *  for large files. */
private const val HeadBytes = 4 * 1024 * 1024

/** Embedded tags of a track, as [readTrackTags] returns them. */
data class TrackTags(
  val title: String?,
  val artist: String?,
  val album: String?,
  val year: String?,
  val cover: ByteArray?,
  val lyrics: String?,
  /** Where [lyrics] came from, e.g. "ID3v2 USLT". */
  val lyricsFrom: String?,
  /** Which tag block was read, e.g. "ID3v2.3". */
  val tagKind: String?,
) {
  val hasCover: Boolean get() = cover != null && cover.isNotEmpty()
  val hasLyrics: Boolean get() = !lyrics.isNullOrBlank()
}

/** Reads the embedded tags of a track with the platform's MediaMetadataRetriever, then fills
 *  title/artist/album/cover gaps and the lyrics from the hand-parsed file head. Fields read
 *  before a retriever failure are kept. The retriever is scoped to this call and released
 *  unconditionally.
 *
 *  Blocking — call from a background context.
 */
fun readTrackTags(context: Context, uri: Uri): TrackTags {
  // The head is read before the retriever runs. A failure or an empty file leaves it null, and
  // then only retriever fields come back, with no lyrics or tag kind.
  val head = runCatching { readHead(context, uri, HeadBytes) }.getOrNull()

  val retriever = MediaMetadataRetriever()
  var title: String? = null
  var artist: String? = null
  var album: String? = null
  var year: String? = null
  var embeddedCover: ByteArray? = null
  try {
    retriever.setDataSource(context, uri)
    title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE)
    artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST)
    album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM)
    year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)
    embeddedCover = retriever.embeddedPicture
  } catch (_: Throwable) {
    // Keep whatever was extracted before the failure.
  } finally {
    // Nothing may escape from this finally; a release failure must not lose the read values.
    runCatching { retriever.release() }
  }

  if (head == null) return TrackTags(title, artist, album, year, embeddedCover, null, null, null)

  // Any exception from the hand-rolled parsers falls back to an empty ParsedTags, so the retriever
  // values still come through.
  val parsed = runCatching { parseTags(head) }.getOrDefault(ParsedTags())
  // Retriever values take precedence. Parsed values only fill fields the retriever left null.
  val cover = embeddedCover ?: parsed.cover
  title = title ?: parsed.title
  artist = artist ?: parsed.artist
  album = album ?: parsed.album

  return TrackTags(
    title?.takeIf { it.isNotBlank() },
    artist?.takeIf { it.isNotBlank() },
    album?.takeIf { it.isNotBlank() },
    year?.takeIf { it.isNotBlank() },
    cover?.takeIf { it.isNotEmpty() },
    parsed.lyrics,
    parsed.lyricsFrom,
    parsed.tagKind,
  )
}

private fun readHead(context: Context, uri: Uri, limit: Int): ByteArray? {
  val stream = context.contentResolver.openInputStream(uri) ?: return null
  return stream.use { input ->
    val buffer = ByteArray(limit)
    var filled = 0
    while (filled < limit) {
      // read may return fewer bytes than asked, so keep reading until the limit or end of stream.
      // A 0 return is treated as the end too.
      val read = input.read(buffer, filled, limit - filled)
      if (read <= 0) break
      filled += read
    }
    if (filled == 0) null else buffer.copyOf(filled)
  }
}

/** Pulls embedded tags and lyrics out of a file head, dispatching on the container magic. */
private fun parseTags(head: ByteArray): ParsedTags = when {
  head.startsWithAscii("fLaC") -> parseFlac(head)
  head.startsWithAscii("ID3") -> parseId3(head, 0).copy(tagKind = "ID3v2")
  head.startsWithAscii("RIFF") -> parseRiff(head)
  head.startsWithAscii("OggS") -> ParsedTags(tagKind = "Ogg Vorbis")
  // An MP4 box starts with a 4-byte size, so its type name sits at offset 4.
  head.size > 12 && head.asciiAt(4, 4) in setOf("ftyp", "moov", "mdat") -> parseMp4(head)
  else -> ParsedTags()
}

/**
 * Compares each byte against the char code, so it only matches ASCII text.
 */
private fun ByteArray.startsWithAscii(text: String): Boolean {
  if (size < text.length) return false
  return text.indices.all { index -> this[index] == text[index].code.toByte() }
}

private fun ByteArray.u8(at: Int): Int =
  this[at].toInt() and 0xFF

private fun ByteArray.u16be(at: Int): Int =
  (u8(at) shl 8) or u8(at + 1)

private fun ByteArray.u32be(at: Int): Long =
  ((u8(at).toLong() shl 24) or (u8(at + 1).toLong() shl 16) or (u8(at + 2).toLong() shl 8) or
    u8(at + 3).toLong())

private fun ByteArray.u32le(at: Int): Long =
  ((u8(at + 3).toLong() shl 24) or (u8(at + 2).toLong() shl 16) or (u8(at + 1).toLong() shl 8) or
    u8(at).toLong())

private fun ByteArray.asciiAt(at: Int, len: Int): String {
  // Returns "" out of range, so magic and id comparisons fail quietly instead of throwing.
  if (at < 0 || at + len > size) return ""
  return String(this, at, len, Charsets.US_ASCII)
}

/** FLAC: 'fLaC' then metadata blocks — type 4 = Vorbis comment, type 6 = PICTURE. */
private fun parseFlac(head: ByteArray): ParsedTags {
  var offset = 4
  var title: String? = null
  var artist: String? = null
  var album: String? = null
  var cover: ByteArray? = null
  var lyrics: String? = null
  var lyricsFrom: String? = null
  while (offset + 4 <= head.size) {
    val blockHeader = head.u8(offset)
    val isLast = (blockHeader and 0x80) != 0
    val type = blockHeader and 0x7F
    // The block header is one flag/type byte followed by a 24-bit length. For example, 84 00 01 00
    // means the last block, type 4, 256 bytes long.
    val length = (head.u8(offset + 1) shl 16) or (head.u8(offset + 2) shl 8) or
      head.u8(offset + 3)
    val bodyOffset = offset + 4
    // A block cut off by the head cap ends the scan, so later blocks such as a PICTURE are not
    // seen.
    if (bodyOffset + length > head.size) break
    when (type) {
      4 -> readVorbisComments(head, bodyOffset, length).forEach { (key, value) ->
        when (key.uppercase()) {
          "TITLE" -> title = value
          "ARTIST" -> artist = value
          "ALBUM" -> album = value
          "LYRICS", "UNSYNCED LYRICS", "UNSYNCEDLYRICS" -> if (value.isNotBlank()) {
            lyrics = value
            lyricsFrom = "Vorbis $key"
          }

          else -> if (key.uppercase().startsWith("LYRICS") && value.isNotBlank() && lyrics == null) {
            lyrics = value
            lyricsFrom = "Vorbis $key"
          }
        }
      }

      6 -> if (cover == null) cover = readFlacPicture(head, bodyOffset, length)
    }
    offset = bodyOffset + length
    if (isLast) break
  }
  return ParsedTags(
    title = title,
    artist = artist,
    album = album,
    cover = cover,
    lyrics = lyrics,
    lyricsFrom = lyricsFrom,
    tagKind = "Vorbis Comment",
  )
}

/** Vorbis-comment body → KEY=value pairs. Lengths are little-endian and bounds-checked against
 *  [length] so a corrupt block can't read past the metadata block. */
private fun readVorbisComments(data: ByteArray, offset: Int, length: Int): List<Pair<String, String>> {
  val end = offset + length
  if (offset + 4 > end) return emptyList()
  // The vendor string must fit in the block after its own 4-byte length field.
  val vendorLen = data.u32le(offset).toInt().takeIf { it in 0..(end - offset - 4) } ?: return emptyList()
  var cursor = offset + 4 + vendorLen
  if (cursor + 4 > end) return emptyList()
  val count = data.u32le(cursor).toInt()
  if (count <= 0) return emptyList()
  cursor += 4
  // Initial capacity is capped at 64 so a corrupt count can't force a large allocation. The loop
  // itself is capped at 4096 iterations.
  val out = ArrayList<Pair<String, String>>(count.coerceAtMost(64))
  repeat(count.coerceAtMost(4096)) {
    if (cursor + 4 > end) return out
    val commentLen = data.u32le(cursor).toInt()
    cursor += 4
    // A bad length skips only the length field itself.
    if (commentLen <= 0 || cursor + commentLen > end) return@repeat
    val pair = String(data, cursor, commentLen, Charsets.UTF_8)
    cursor += commentLen
    val equals = pair.indexOf('=')
    if (equals > 0) {
      out += pair.substring(0, equals) to pair.substring(equals + 1)
    }
  }
  return out
}

/** FLAC PICTURE block → the embedded image bytes (the type/MIME/description fields are parsed
 *  past, not stored). */
private fun readFlacPicture(data: ByteArray, offset: Int, length: Int): ByteArray? {
  val end = offset + length
  if (offset + 8 > end) return null
  // Skips the 4-byte picture type.
  var cursor = offset + 4 // picture type
  val mimeLen = data.u32be(cursor).toInt()
  if (mimeLen < 0) return null
  cursor += 4 + mimeLen
  if (cursor + 4 > end) return null
  val descLen = data.u32be(cursor).toInt()
  if (descLen < 0) return null
  // The 16 bytes are four 32-bit fields.
  cursor += 4 + descLen + 16 // + description + width/height/depth/colors
  if (cursor + 4 > end) return null
  val imageLen = data.u32be(cursor).toInt()
  cursor += 4
  if (imageLen <= 0 || cursor + imageLen > end) return null
  return data.copyOfRange(cursor, cursor + imageLen)
}

/** ID3v2 header at [base]: version byte, 28-bit syncsafe total size, then frames. Frame text
 *  strings honor the per-frame encoding byte (ISO-8859-1 / UTF-16BOM / UTF-16BE / UTF-8). Frame
 *  sizes are read syncsafe from v2.4 on; v2.2 frames have 3-char ids and 6-byte headers. */
private fun parseId3(data: ByteArray, base: Int): ParsedTags {
  if (base + 10 > data.size) return ParsedTags()
  if (data.asciiAt(base, 3) != "ID3") return ParsedTags()
  val version = data.u8(base + 3)
  // Syncsafe: 7 bits per byte. For example, 00 00 02 01 gives 2*128 + 1 = 257.
  val tagSize = ((data.u8(base + 6) and 0x7F) shl 21) or ((data.u8(base + 7) and 0x7F) shl 14) or
    ((data.u8(base + 8) and 0x7F) shl 7) or (data.u8(base + 9) and 0x7F)
  // Clamped to the head, so a tag larger than the bytes read is parsed only as far as the head
  // goes.
  val end = (base + 10 + tagSize).coerceAtMost(data.size)
  var title: String? = null
  var artist: String? = null
  var album: String? = null
  var cover: ByteArray? = null
  var lyrics: String? = null
  var lyricsFrom: String? = null
  var cursor = base + 10
  val frameHeader = if (version == 2) 6 else 10
  while (cursor + frameHeader <= end) {
    val id = data.asciiAt(cursor, if (version == 2) 3 else 4)
    // A zero byte where a frame id should be marks padding, which ends the frames.
    if (id.isBlank() || id[0] == 0.toChar()) break
    val size = when {
      version >= 4 -> ((data.u8(cursor + 4) and 0x7F) shl 21) or ((data.u8(cursor + 5) and 0x7F) shl 14) or
        ((data.u8(cursor + 6) and 0x7F) shl 7) or (data.u8(cursor + 7) and 0x7F)

      version == 2 -> (data.u8(cursor + 3) shl 16) or (data.u8(cursor + 4) shl 8) or data.u8(cursor + 5)
      else -> data.u32be(cursor + 4).toInt()
    }
    cursor += frameHeader
    // The first frame with a bad size stops the walk. Frames already read are kept.
    if (size <= 0 || cursor + size > end) break
    when (id) {
      "TIT2", "TT2" -> title = decodeTextFrame(data, cursor, cursor + size)
      "TPE1", "TP1" -> artist = decodeTextFrame(data, cursor, cursor + size)
      "TALB", "TAL" -> album = decodeTextFrame(data, cursor, cursor + size)
      "USLT", "ULT" -> if (lyrics == null) {
        val text = decodeUslt(data, cursor, cursor + size)
        if (!text.isNullOrBlank()) {
          lyrics = text
          lyricsFrom = "ID3v2 $id"
        }
      }

      "APIC", "PIC" -> if (cover == null) {
        cover = decodeApic(data, cursor, cursor + size, legacyPic = id == "PIC")
      }
    }
    cursor += size
  }
  return ParsedTags(
    title = title,
    artist = artist,
    album = album,
    cover = cover,
    lyrics = lyrics,
    lyricsFrom = lyricsFrom,
    tagKind = "ID3v2.$version",
  )
}

/** A text frame body: encoding byte, then the string. NUL padding trimmed; null when empty. */
private fun decodeTextFrame(data: ByteArray, from: Int, to: Int): String? {
  if (from >= to) return null
  // from + 1 skips the encoding byte.
  return decodeString(data, from + 1, to, data.u8(from)).replace("\u0000", "").trim().takeIf { it.isNotEmpty() }
}

/** USLT body: encoding, 3-byte language, NUL-terminated content descriptor, then the lyrics. */
private fun decodeUslt(data: ByteArray, from: Int, to: Int): String? {
  // Skips the encoding byte and the 3-byte language code.
  var cursor = from + 4
  if (cursor > to) return null
  val encoding = data.u8(from)
  // Skip the content descriptor up to its NUL terminator (single/double NUL by encoding).
  if (encoding == 1 || encoding == 2) {
    // UTF-16 terminators are two NULs on a 2-byte step.
    while (cursor + 1 < to) {
      if (data.u8(cursor) == 0 && data.u8(cursor + 1) == 0) {
        cursor += 2
        break
      }
      cursor += 2
    }
  } else {
    while (cursor < to && data.u8(cursor) != 0) cursor++
    cursor += 1
  }
  // Returns null when no lyrics bytes follow the descriptor.
  if (cursor >= to) return null
  return decodeString(data, cursor, to, encoding).replace("\u0000", "").trim()
}

/** APIC body: encoding, MIME (NUL-term), picture type (1), description (enc-term), then image
 *  bytes. v2.2 PIC instead has a 3-char image format in place of the MIME string. */
private fun decodeApic(data: ByteArray, from: Int, to: Int, legacyPic: Boolean): ByteArray? {
  if (from + 2 > to) return null
  val encoding = data.u8(from)
  var cursor = from + 1
  if (legacyPic) {
    // v2.2 has a fixed 3-char image format with no terminator.
    cursor += 3
  } else {
    while (cursor < to && data.u8(cursor) != 0) cursor++
    cursor += 1
  }
  cursor += 1 // picture type byte
  if (cursor >= to) return null
  // Skip description up to terminator (encoding-dependent).
  if (encoding == 1 || encoding == 2) {
    while (cursor + 1 < to) {
      if (data.u8(cursor) == 0 && data.u8(cursor + 1) == 0) {
        cursor += 2
        break
      }
      cursor += 2
    }
  } else {
    while (cursor < to && data.u8(cursor) != 0) cursor++
    cursor += 1
  }
  if (cursor >= to) return null
  // Everything left in the frame is image data.
  return data.copyOfRange(cursor, to)
}

private fun decodeString(data: ByteArray, from: Int, to: Int, encoding: Int): String {
  if (from >= to) return ""
  val length = to - from
  return when (encoding) {
    // Charsets.UTF_16 consumes a BOM and decodes as big-endian when there is none.
    1 -> String(data, from, length, Charsets.UTF_16)            // UTF-16 with BOM
    2 -> String(data, from, length, Charsets.UTF_16BE)          // UTF-16BE no BOM
    3 -> String(data, from, length, Charsets.UTF_8)
    else -> String(data, from, length, Charsets.ISO_8859_1)     // 0 = Latin-1, and any unknown
  }
}

/** WAV: RIFF chunks. 'LIST'/INFO carries IPRD (album), INAM (title), IART (artist); an 'ID3 '
 *  chunk carries a full embedded tag. */
private fun parseRiff(head: ByteArray): ParsedTags {
  // 12 bytes cover "RIFF", the 32-bit size and "WAVE".
  var offset = 12 // RIFF <size> WAVE
  var title: String? = null
  var artist: String? = null
  var album: String? = null
  var cover: ByteArray? = null
  var lyrics: String? = null
  var lyricsFrom: String? = null
  var tagKind: String? = null
  while (offset + 8 <= head.size) {
    val tag = head.asciiAt(offset, 4)
    val size = head.u32le(offset + 4).toInt()
    val bodyOffset = offset + 8
    if (size < 0 || bodyOffset + size > head.size) break
    when (tag) {
      "LIST" -> if (head.asciiAt(bodyOffset, 4) == "INFO") {
        var sub = bodyOffset + 4
        val listEnd = bodyOffset + size
        while (sub + 8 <= listEnd && sub + 8 <= head.size) {
          val field = head.asciiAt(sub, 4)
          val len = head.u32le(sub + 4).toInt()
          if (len < 0 || sub + 8 + len > listEnd) break
          // INFO strings are decoded as Latin-1.
          val value = decodeString(head, sub + 8, sub + 8 + len, 0).replace("\u0000", "").trim()
          when (field) {
            "INAM" -> if (title == null) title = value
            "IART" -> if (artist == null) artist = value
            "IPRD" -> if (album == null) album = value
          }
          // Sub-chunks are padded to an even length. For example, len 5 advances 8 + 5 + 1 = 14.
          sub += 8 + len + (len and 1) // chunk padding
        }
        // Keeps a tag kind already set by an earlier ID3 chunk.
        tagKind = tagKind ?: "RIFF INFO"
      }

      "id3 ", "ID3 " -> {
        val nested = parseId3(head, bodyOffset)
        // An ID3 chunk always sets the tag kind, but INFO values seen earlier keep priority.
        tagKind = nested.tagKind
        if (title == null) title = nested.title
        if (artist == null) artist = nested.artist
        if (album == null) album = nested.album
        if (cover == null) cover = nested.cover
        if (lyrics == null && nested.lyrics != null) {
          lyrics = nested.lyrics
          lyricsFrom = nested.lyricsFrom
        }
      }
    }
    // Chunks are padded to an even size, as in INFO.
    offset = bodyOffset + size + (size and 1)
  }
  return ParsedTags(
    title = title,
    artist = artist,
    album = album,
    cover = cover,
    lyrics = lyrics,
    lyricsFrom = lyricsFrom,
    tagKind = tagKind,
  )
}

/** MP4: finds the ©lyr atom by a byte scan and reads its text payload as UTF-8. */
private fun parseMp4(head: ByteArray): ParsedTags {
  // Takes the first occurrence of the bytes A9 'l' 'y' 'r' anywhere in the head, not by walking
  // the atom tree.
  val lyricAtom = indexOf(head, byteArrayOf(0xA9.toByte(), 'l'.code.toByte(), 'y'.code.toByte(), 'r'.code.toByte()))
  // The 4-byte atom size precedes the name, so the match must start at index 4 or later.
  if (lyricAtom < 0 || lyricAtom < 4) return ParsedTags(tagKind = "MP4")
  val atomStart = lyricAtom - 4
  val atomSize = head.u32be(atomStart).toInt()
  if (atomSize <= 8) return ParsedTags(tagKind = "MP4")
  var dataOffset = lyricAtom + 8
  // Nested 'data' atom: size, name, type, locale, then the text.
  if (lyricAtom + 12 <= head.size && head.asciiAt(lyricAtom + 8, 4) == "data") dataOffset = lyricAtom + 20
  // Clamped so an atom larger than the head is read only up to the bytes available.
  val atomEnd = (atomStart + atomSize).coerceAtMost(head.size)
  if (dataOffset >= atomEnd) return ParsedTags(tagKind = "MP4")
  val lyrics = String(head, dataOffset, atomEnd - dataOffset, Charsets.UTF_8).replace("\u0000", "").trim()
  if (lyrics.isBlank()) return ParsedTags(tagKind = "MP4")
  return ParsedTags(lyrics = lyrics, lyricsFrom = "MP4 ©lyr", tagKind = "MP4 ilst")
}

private fun indexOf(haystack: ByteArray, needle: ByteArray): Int {
  if (needle.isEmpty() || haystack.size < needle.size) return -1
  for (start in 0..haystack.size - needle.size) {
    var matched = true
    for (i in needle.indices) {
      if (haystack[start + i] != needle[i]) {
        matched = false
        break
      }
    }
    if (matched) return start
  }
  return -1
}
