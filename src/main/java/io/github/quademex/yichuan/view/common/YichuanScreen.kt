/*
 * Lays out a full page: a header row with the navigation slot and the title stack, then a
 * scrolling column below it that spaces its children by YichuanSpace.Section. The header sits
 * outside the scroll, so it stays in place while the content moves. Callers may pass their own
 * ScrollState to keep or drive the scroll position.
 */
package io.github.quademex.yichuan.view.common

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.windowInsetsBottomHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import io.github.quademex.yichuan.ui.theme.YichuanSpace
import io.github.quademex.yichuan.view.main.liquid.LocalBottomBarInset

/**
 * Page frame: a title bar with the optional navigation icon and subtitle, then the content in a
 * vertically scrolling column padded for the system bars and the bottom bar.
 */
@Composable
fun YichuanScreen(
    title: String,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    navigationIcon: @Composable () -> Unit = {},
    scrollState: ScrollState = rememberScrollState(),
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(modifier.fillMaxSize().statusBarsPadding()) {
        Row(
            Modifier.padding(start = YichuanSpace.Inline, end = YichuanSpace.Page, top = YichuanSpace.Inline),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            navigationIcon()
            // The row's Inline start padding plus this Page minus Inline puts the title at the
            // Page inset. When navigationIcon draws nothing, the title lines up with the content
            // column below.
            Column(Modifier.padding(start = YichuanSpace.Page - YichuanSpace.Inline)) {
                Text(title, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.SemiBold)
                if (subtitle != null) {
                    Text(
                        subtitle,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
        // Placed after the header inside the outer column, this fills the height the header
        // leaves. Padding is applied inside the scroll, so it scrolls together with the content.
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(scrollState)
                .padding(horizontal = YichuanSpace.Page)
                .padding(top = YichuanSpace.PageTop),
            verticalArrangement = Arrangement.spacedBy(YichuanSpace.Section),
        ) {
            content()
            // The trailing space of PageBottom plus LocalBottomBarInset lets the last item scroll
            // clear of the bottom bar, and the next spacer clears the system navigation bar. Both
            // spacers are children of the spaced column, so Section gaps are added around them
            // too.
            Spacer(Modifier.height(YichuanSpace.PageBottom + LocalBottomBarInset.current))
            Spacer(Modifier.windowInsetsBottomHeight(WindowInsets.navigationBars))
        }
    }
}
