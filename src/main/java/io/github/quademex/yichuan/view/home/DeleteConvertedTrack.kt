package io.github.quademex.yichuan.view.home

import android.content.Context

/** Deletes [converted] through the ContentResolver, capturing any failure. */
suspend fun deleteConvertedTrack(appContext: Context, converted: Converted)
    = runCatching { appContext.contentResolver.delete(converted.uri, null, null) }
