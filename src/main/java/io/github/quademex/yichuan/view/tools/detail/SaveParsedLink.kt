/*
 * Waits for the save to finish, clears savingKey, then shows the returned message as a long Toast.
 * If saveToDownloads throws, savingKey is left unchanged.
 */
package io.github.quademex.yichuan.view.tools.detail

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import io.github.quademex.yichuan.data.LinkParser
import io.github.quademex.yichuan.data.ParsedLink

/** 保存当前已解析的媒体（经 [LinkParser.saveToDownloads]），结果用 Toast 告知。 */
internal suspend fun saveParsedLink(
    appContext: Context,
    parsed: ParsedLink,
    savingKey: MutableState<String?>,
) {
    val msg = LinkParser.saveToDownloads(appContext, parsed)
    savingKey.value = null
    Toast.makeText(appContext, msg, Toast.LENGTH_LONG).show()
}
