/*
 * Builds the GitHub settings screen as three stacked full-width cards inside YichuanScreen: a
 * short intro reused from the about page, a block of label/value rows, and a tappable repository
 * link. The installed version is read from PackageManager once and cached with remember, so
 * recomposition does not query it again. The back icon simply forwards to the caller's onBack.
 */
package io.github.quademex.yichuan.view.settings

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import io.github.quademex.yichuan.ui.theme.YichuanSpace
import io.github.quademex.yichuan.view.common.YichuanScreen

/**
 * Serves as both the visible link text and the intent target, so editing it changes both together.
 */
private const val REPO_URL = "https://github.com/sample-owner/sample-app"
private const val REPO_SLUG = "sample-owner / sample-app"
private const val CREATED_ON = "2026 年 10 月 19 日"

/** 项目来源页：简介、版本信息与仓库入口。 */
@Composable
internal fun GitHubPage(onBack: () -> Unit) {
    val context = LocalContext.current
    // remember has no keys, so the first result is kept for as long as this call stays in the
    // composition; a different context would not trigger a fresh read.
    val version = remember { readVersionName(context) }
    YichuanScreen(
        "GitHub",
        navigationIcon = { IconButton(onClick = onBack) { backIconLambda() } },
    ) {
        Card(Modifier.fillMaxWidth()) {
            IntroContent()
        }
        Card(Modifier.fillMaxWidth()) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(YichuanSpace.Card),
                verticalArrangement = Arrangement.spacedBy(YichuanSpace.TitleGap),
            ) {
                InfoRow("本机版本", version)
                InfoRow("首次发布", CREATED_ON)
                InfoRow("实现", "Kotlin · Jetpack Compose")
                InfoRow("开源许可", "未声明")
            }
        }

        Card(Modifier.fillMaxWidth()) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(YichuanSpace.Card),
                verticalArrangement = Arrangement.spacedBy(YichuanSpace.Inline),
            ) {
                Text(
                    "仓库地址",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Text(
                    REPO_URL,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            // The intent is built inside the click handler, so nothing is created
                            // during composition.
                            val i = Intent(Intent.ACTION_VIEW, Uri.parse(REPO_URL))
                            // runCatching swallows failures such as no app being able to open the
                            // URL, so a tap then does nothing instead of crashing.
                            runCatching { context.startActivity(i) }
                        },
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.primary,
                    textDecoration = TextDecoration.Underline,
                )
            }
        }
    }
}

/** 读取 `PackageInfo.versionName`；失败返回占位。 */
private fun readVersionName(context: Context): String =
    runCatching {
        // A null versionName and any thrown exception, such as a missing package, both end up as
        // the same dash.
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "—"
    }.getOrDefault("—")

/** 页首简介：应用名与「易川做什么」一节，文字取自关于页的应用简介。 */
@Composable
private fun ColumnScope.IntroContent() {
    // first() expects the Intro topic to yield at least one section and throws on an empty list;
    // only that first section's body is shown.
    val intro = aboutInfoSections(AboutInfoTopic.Intro).first()
    Column(
        Modifier
            .fillMaxWidth()
            .padding(YichuanSpace.Card),
        verticalArrangement = Arrangement.spacedBy(YichuanSpace.TitleGap),
    ) {
        // The app name is fixed here rather than taken from the intro section.
        Text("易川", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        Text(
            intro.body,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
