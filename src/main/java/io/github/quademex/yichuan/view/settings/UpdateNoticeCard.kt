package io.github.quademex.yichuan.view.settings

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.github.quademex.yichuan.data.UpdateDownloader

/** 存储页提示：下载的更新包放在应用缓存的 updates 目录里，清除缓存会一并删掉。 */
@Composable
fun UpdateNoticeCard() {
    Card(Modifier.fillMaxWidth()) {
        Text(
            "软件更新下载的安装包放在应用缓存的 ${UpdateDownloader.CACHE_SUBDIR}/ 目录里，算在上面的缓存占用中；" +
                "「清除」会一并删掉，需要时可重新下载。",
            modifier = Modifier.padding(16.dp),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
