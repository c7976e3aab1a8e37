package io.github.quademex.yichuan.view.home

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.github.quademex.yichuan.audio.MediaStoreOutput
import io.github.quademex.yichuan.ui.loading.RingSize
import io.github.quademex.yichuan.ui.loading.YichuanIndeterminateRing

/** 已转换：「下载/易川」里的音频，点一首去播放，垃圾桶删除。[items] 为 null 表示还在读。 */
@Composable
internal fun ConvertedCard(
    items: List<Converted>?,
    onOpen: (Converted) -> Unit,
    onDelete: (Converted) -> Unit,
) {
    HomeCard(if (items == null) "已转换" else "已转换 · ${items.size} 首") {
        when {
            items == null -> YichuanIndeterminateRing(size = RingSize.Inline, contentDescription = "正在读取已转换")
            items.isEmpty() -> HomeNote("还没有转出过文件。转出的文件在 下载/${MediaStoreOutput.ROOT}/ 里。")
            else -> {
                // One timestamp per list, so every age is measured from the same moment.
                val now = remember(items) { System.currentTimeMillis() }
                items.forEach { item ->
                    Row(
                        Modifier.fillMaxWidth().clickable { onOpen(item) },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            Icons.Filled.PlayArrow,
                            contentDescription = null,
                            tint = MaterialTheme.colorScheme.primary,
                        )
                        Column(Modifier.weight(1f).padding(horizontal = 10.dp, vertical = 6.dp)) {
                            Text(item.displayName, style = MaterialTheme.typography.bodyMedium)
                            HomeNote("${humanBytes(item.bytes)} · ${humanAge(item.addedAtSeconds, now)}")
                        }
                        IconButton(onClick = { onDelete(item) }) {
                            Icon(Icons.Outlined.Delete, contentDescription = "删除 ${item.displayName}")
                        }
                    }
                }
            }
        }
    }
}
