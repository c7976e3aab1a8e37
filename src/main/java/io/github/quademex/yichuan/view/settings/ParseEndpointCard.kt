package io.github.quademex.yichuan.view.settings

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import io.github.quademex.yichuan.view.tools.detail.PREF_CUSTOM_PARSE_ENDPOINT

/**
 * 解析接口卡：编辑「去水印」自定义接口的地址，存在偏好 "yichuan" 的 [PREF_CUSTOM_PARSE_ENDPOINT] 下，
 * 工具页的链接解析从那里读。保存时去掉首尾空白，存空即删除该项。
 */
@Composable
fun ParseEndpointCard() {
    val context = LocalContext.current
    val prefs = remember { context.getSharedPreferences("yichuan", Context.MODE_PRIVATE) }
    var saved by remember { mutableStateOf(prefs.getString(PREF_CUSTOM_PARSE_ENDPOINT, null)?.trim().orEmpty()) }
    var draft by rememberSaveable { mutableStateOf(saved) }

    fun store(value: String) {
        prefs.edit().apply {
            if (value.isEmpty()) remove(PREF_CUSTOM_PARSE_ENDPOINT) else putString(PREF_CUSTOM_PARSE_ENDPOINT, value)
        }.apply()
        saved = value
        draft = value
    }

    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "解析接口",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f),
                )
                Text(
                    if (saved.isEmpty()) "未填" else "已填",
                    style = MaterialTheme.typography.labelMedium,
                    fontWeight = FontWeight.Bold,
                    color = if (saved.isEmpty()) MaterialTheme.colorScheme.outline else MaterialTheme.colorScheme.primary,
                )
            }
            Text(
                "「去水印」选「自定义接口」时使用，自动模式下也先试它。请求方式：接口地址后接编码过的分享链接，" +
                    "返回直链文本或含直链的 JSON。留空即不用。",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            OutlinedTextField(
                value = draft,
                onValueChange = { draft = it },
                singleLine = true,
                placeholder = { Text("https://your-api/parse?url=") },
                modifier = Modifier.fillMaxWidth(),
            )
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                TextButton(onClick = { store("") }, enabled = saved.isNotEmpty() || draft.isNotEmpty()) {
                    Text("清除")
                }
                TextButton(onClick = { store(draft.trim()) }, enabled = draft.trim() != saved) {
                    Text("保存")
                }
            }
        }
    }
}
