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
 * Shared composable lambdas of the home screen; the getters keep the JVM names the callers use.
 */
internal object `ComposableSingletons$HomeScreenKt` {
    /**
     * Held as a val in an object, so the lambda is built once and every caller gets the same
     * instance. The ColumnScope receiver means it can only be called inside a Column. It draws one
     * full-width row, inset 16 dp at the sides and 14 dp at top and bottom.
     */
    private val `lambda-550963368`: @Composable ColumnScope.() -> Unit = {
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
    private val lambda609593147: @Composable RowScope.() -> Unit = {
        Text(
            text = "取消",
        )
    }

    private val `lambda-1776768531`: @Composable RowScope.() -> Unit = {
        Text(
            text = "从任意位置选文件",
        )
    }

    private val `lambda-1087855964`: @Composable RowScope.() -> Unit = {
        Text(
            text = "重新扫描",
        )
    }

    /**
     * The underscore in the JVM name stands for the minus sign in the private name. Callers bind
     * to this exact string, so it must stay fixed even if the Kotlin property is renamed.
     */
    @get:JvmName("getLambda\$_1087855964\$app")
    val lambda_1087855964App: @Composable RowScope.() -> Unit
        get() = `lambda-1087855964`

    private val `lambda450448317`: @Composable RowScope.() -> Unit = {
        Text(
            text = "去设置里授权",
        )
    }

    private val `lambda1027324692`: @Composable RowScope.() -> Unit = {
        Text(
            text = "授权读取音乐和音频",
        )
    }

    private val `lambda1479151878`: @Composable RowScope.() -> Unit = {
        Text(
            text = "直接去开「所有文件访问」",
        )
    }

    private val `lambda-321926225`: @Composable RowScope.() -> Unit = {
        Text(
            text = "为什么看不到文件",
        )
    }

    private val `lambda207256541`: @Composable RowScope.() -> Unit = {
        Text(
            text = "开启「所有文件访问」",
        )
    }

    /**
     * Same text as an earlier lambda, but kept separate because each copy is reached through its
     * own getter.
     */
    private val lambda1360319914: @Composable RowScope.() -> Unit = {
        Text(
            text = "为什么看不到文件",
        )
    }

    private val `lambda-321143007`: @Composable RowScope.() -> Unit = {
        Text(
            text = "开启「所有文件访问」",
        )
    }

    private val `lambda-1105838760`: @Composable RowScope.() -> Unit = {
        Text(
            text = "为什么看不到文件",
        )
    }

    /**
     * This icon is the whole content of its lambda, so it carries its own description.
     */
    private val lambda1775170999: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "返回",
        )
    }

    @get:JvmName("getLambda\$_1105838760\$app")
    val lambda_1105838760App: @Composable RowScope.() -> Unit
        get() = `lambda-1105838760`

    @get:JvmName("getLambda\$_1776768531\$app")
    val lambda_1776768531App: @Composable RowScope.() -> Unit
        get() = `lambda-1776768531`

    @get:JvmName("getLambda\$_321143007\$app")
    val lambda_321143007App: @Composable RowScope.() -> Unit
        get() = `lambda-321143007`

    @get:JvmName("getLambda\$_321926225\$app")
    val lambda_321926225App: @Composable RowScope.() -> Unit
        get() = `lambda-321926225`

    @get:JvmName("getLambda\$_550963368\$app")
    val lambda_550963368App: @Composable ColumnScope.() -> Unit
        get() = `lambda-550963368`

    @get:JvmName("getLambda\$1027324692\$app")
    val lambda1027324692App: @Composable RowScope.() -> Unit
        get() = `lambda1027324692`

    @get:JvmName("getLambda\$1360319914\$app")
    val lambda1360319914App: @Composable RowScope.() -> Unit
        get() = lambda1360319914

    @get:JvmName("getLambda\$1479151878\$app")
    val lambda1479151878App: @Composable RowScope.() -> Unit
        get() = `lambda1479151878`

    @get:JvmName("getLambda\$1775170999\$app")
    val lambda1775170999App: @Composable () -> Unit
        get() = lambda1775170999

    @get:JvmName("getLambda\$207256541\$app")
    val lambda207256541App: @Composable RowScope.() -> Unit
        get() = `lambda207256541`

    @get:JvmName("getLambda\$450448317\$app")
    val lambda450448317App: @Composable RowScope.() -> Unit
        get() = `lambda450448317`

    @get:JvmName("getLambda\$609593147\$app")
    val lambda609593147App: @Composable RowScope.() -> Unit
        get() = lambda609593147
}
