package io.github.quademex.yichuan.view.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Fixed labels used by the update page's buttons and headers.
object `ComposableSingletons$UpdatePageKt` {
    /**
     * Each label is held in an object val, so the same lambda instance is passed on every
     * recomposition. The RowScope receiver fits button-content slots; Text does not use the scope.
     */
    internal val `lambda$455603804`: @Composable RowScope.() -> Unit = { Text("检查更新") }

    /**
     * The close label is repeated in four separate vals, so changing its wording means editing
     * each one.
     */
    internal val `lambda$-298083602`: @Composable RowScope.() -> Unit = { Text("关闭") }

    /**
     * This is the only lambda without a RowScope receiver, so it fits slots that take a plain
     * composable rather than button content.
     */
    internal val `lambda$1872988999`: @Composable () -> Unit = { Text("下载线程") }

    internal val `lambda$1445668949`: @Composable RowScope.() -> Unit = { Text("本次更新") }

    internal val `lambda$794833484`: @Composable RowScope.() -> Unit = { Text("下载并安装") }

    internal val `lambda$334850788`: @Composable RowScope.() -> Unit = { Text("后台下载") }

    internal val `lambda$1947194139`: @Composable RowScope.() -> Unit = { Text("取消") }

    internal val `lambda$1319614277`: @Composable RowScope.() -> Unit = { Text("关闭") }

    internal val `lambda$559695164`: @Composable RowScope.() -> Unit = { Text("关闭") }

    internal val `lambda$-1874973979`: @Composable RowScope.() -> Unit = { Text("去授权") }

    internal val `lambda$1261629757`: @Composable RowScope.() -> Unit = { Text("继续下载") }

    internal val `lambda$-1173039386`: @Composable RowScope.() -> Unit = { Text("放弃") }

    internal val `lambda$1963564350`: @Composable RowScope.() -> Unit = { Text("重新检查") }

    internal val `lambda$-879931492`: @Composable RowScope.() -> Unit = { Text("关闭") }

    internal val `lambda$1099854277`: @Composable RowScope.() -> Unit = { Text("用浏览器") }

    internal val `lambda$1354243684`: @Composable RowScope.() -> Unit = { Text("重试") }
}
