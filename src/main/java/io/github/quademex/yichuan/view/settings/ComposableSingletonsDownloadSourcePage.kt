/*
 * Holds fixed composable lambdas for the download source settings page, namely a back arrow icon
 * plus button labels, dialog titles, a privacy note and input placeholders, each created once as
 * an object property so the same instance can be reused as slot content.
 */
package io.github.quademex.yichuan.view.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared composable lambdas used by the download source settings page.
object ComposableSingletonsDownloadSourcePage {
  /**
   * The content description gives screen readers a spoken label, since the arrow itself has no
   * text.
   */
  internal val backIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.AutoMirrored.Filled.ArrowBack,
      contentDescription = "返回",
    )
  }

  /**
   * The RowScope receiver matches the content slot of Material 3 buttons, while the receiverless
   * lambdas suit title and text slots.
   */
  internal val useAnywayLabel: @Composable RowScope.() -> Unit = {
    Text(text = "仍然使用")
  }

  /**
   * The three cancel labels show identical text but are separate instances.
   */
  internal val mirrorWarningCancelLabel: @Composable RowScope.() -> Unit = {
    Text(text = "取消")
  }

  internal val mirrorFirstTitle: @Composable () -> Unit = {
    Text(text = "镜像优先")
  }

  internal val mirrorPrivacyText: @Composable () -> Unit = {
    Text(text = "下载会经过第三方镜像，可能记录你的 IP 与下载时间。安装包的校验与安装不受影响。")
  }

  internal val proxySaveLabel: @Composable RowScope.() -> Unit = {
    Text(text = "保存")
  }

  internal val proxyCancelLabel: @Composable RowScope.() -> Unit = {
    Text(text = "取消")
  }

  internal val proxyTitle: @Composable () -> Unit = {
    Text(text = "自建加速")
  }

  /**
   * Shown only while the input is empty, as a sample address format.
   */
  internal val proxyPlaceholder: @Composable () -> Unit = {
    Text(text = "https://your-proxy/")
  }

  internal val mirrorsSaveLabel: @Composable RowScope.() -> Unit = {
    Text(text = "保存")
  }

  internal val mirrorsCancelLabel: @Composable RowScope.() -> Unit = {
    Text(text = "取消")
  }

  internal val mirrorsTitle: @Composable () -> Unit = {
    Text(text = "镜像")
  }

  internal val mirrorsPlaceholder: @Composable () -> Unit = {
    Text(text = "https://ghfast.top/")
  }

  internal val restoreDefaultLabel: @Composable RowScope.() -> Unit = {
    Text(text = "恢复默认")
  }
}
