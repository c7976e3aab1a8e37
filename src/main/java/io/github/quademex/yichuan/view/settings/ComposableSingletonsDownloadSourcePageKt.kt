package io.github.quademex.yichuan.view.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared composable lambdas used by the download source settings page.
object ComposableSingletonsDownloadSourcePageKt {
  /**
   * Each val holds one lambda instance that is reused on every recomposition. contentDescription
   * gives accessibility services a spoken "back" label, since the icon shows no text.
   */
  internal val `lambda$1230453176`: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.AutoMirrored.Filled.ArrowBack,
      contentDescription = "返回",
    )
  }

  /**
   * The RowScope receiver matches Material3 button content slots.
   */
  internal val `lambda$99670799`: @Composable RowScope.() -> Unit = {
    Text(text = "仍然使用")
  }

  internal val `lambda$-1688199023`: @Composable RowScope.() -> Unit = {
    Text(text = "取消")
  }

  internal val `lambda$570956502`: @Composable () -> Unit = {
    Text(text = "镜像优先")
  }

  /**
   * Warns that mirror downloads may log the user's IP and download time, while package
   * verification and installation stay unaffected.
   */
  internal val `lambda$-322978409`: @Composable () -> Unit = {
    Text(text = "下载会经过第三方镜像，可能记录你的 IP 与下载时间。安装包的校验与安装不受影响。")
  }

  internal val `lambda$1383921720`: @Composable RowScope.() -> Unit = {
    Text(text = "保存")
  }

  internal val `lambda$1227941178`: @Composable RowScope.() -> Unit = {
    Text(text = "取消")
  }

  internal val `lambda$-977051073`: @Composable () -> Unit = {
    Text(text = "自建加速")
  }

  internal val `lambda$479926703`: @Composable () -> Unit = {
    Text(text = "https://your-proxy/")
  }

  internal val `lambda$1619599895`: @Composable RowScope.() -> Unit = {
    Text(text = "保存")
  }

  internal val `lambda$1463619353`: @Composable RowScope.() -> Unit = {
    Text(text = "取消")
  }

  internal val `lambda$-741372898`: @Composable () -> Unit = {
    Text(text = "镜像")
  }

  internal val `lambda$715604878`: @Composable () -> Unit = {
    Text(text = "https://ghfast.top/")
  }

  internal val `lambda$-1696796398`: @Composable RowScope.() -> Unit = {
    Text(text = "恢复默认")
  }
}
