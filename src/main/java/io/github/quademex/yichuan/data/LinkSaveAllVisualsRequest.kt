/*
 * Saves every visual of a parsed link in order through LinkParser.saveMedia, passing each item's
 * index, and folds the per-item result lines into one summary line.
 */
package io.github.quademex.yichuan.data

import android.content.Context
import android.util.Log

/**
 * 一键保存图集的所有项目到「下载/易川」。逐项下载 → 写入 MediaStore，
 * 返回汇总文案；单项失败不中断整批。
 */
class LinkSaveAllVisualsRequest(
    private val parsed: ParsedLink,
    private val context: Context,
) {

    suspend operator fun invoke(): String {
        val medias = parsed.visuals
        if (medias.isEmpty()) return "❌ 这条结果里没有可保存的图片"
        var ok = 0
        var bad = 0
        medias.forEachIndexed { index, media ->
            val line = LinkParser.saveMedia(context, parsed, media, index)
            // Success is judged only by the ✅ prefix of the returned line; any other line counts
            // as a failure.
            if (line.startsWith("✅")) ok++ else bad++
        }
        Log.i(TAG, "saveAll: total=${medias.size} ok=$ok failed=$bad")
        // For example, 5 items with 3 saved produce the partial ⚠️ message.
        return when {
            bad == 0 -> "✅ 已保存 $ok 个项目到 下载/易川"
            ok == 0 -> "❌ 一个都没存下来，检查网络或存储空间后重试"
            else -> "⚠️ 存好 ${ok}个，$bad 个没下来，可单独再试"
        }
    }

    private companion object {
        const val TAG = "LinkParse"
    }
}
