package io.github.quademex.yichuan.view.home

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Shared composable lambdas of the home screen.
 */
internal object ComposableSingletonsHomeScreen {
    /**
     * Held as a val in an object, so the lambda is built once and every caller gets the same
     * instance. The ColumnScope receiver means it can only be called inside a Column. It draws one
     * full-width row, inset 16 dp at the sides and 14 dp at top and bottom.
     */
    val storageLocationRow: @Composable ColumnScope.() -> Unit = {
        Row(
            Modifier.fillMaxWidth()
                .padding(
                    horizontal = 16.dp,
                    vertical = 14.dp,
                ),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives this inner row all the width the icon leaves, so the arrow stays at
            // the end edge however long the label is.
            Row(
                Modifier.weight(1f),
                verticalAlignment = Alignment.Top,
            ) {
                Text(
                    text = "存储位置",
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
            // No content description: the label beside it already names the row, so the arrow is
            // decorative.
            Icon(
                Icons.AutoMirrored.Filled.KeyboardArrowRight,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.outline,
            )
        }
    }

    /**
     * Each RowScope lambda is a single Text, so it can only be called inside a Row.
     */
    val cancelLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "取消",
        )
    }

    val pickAnyFileLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "从任意位置选文件",
        )
    }

    val rescanLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "重新扫描",
        )
    }

    val openSettingsLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "去设置里授权",
        )
    }

    val grantAudioLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "授权读取音乐和音频",
        )
    }

    val openAllFilesAccessLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "直接去开「所有文件访问」",
        )
    }

    val whyNoFilesLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "为什么看不到文件",
        )
    }

    val enableAllFilesAccessLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "开启「所有文件访问」",
        )
    }

    /**
     * This icon is the whole content of its lambda, so it carries its own description.
     */
    val backIcon: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "返回",
        )
    }
}
