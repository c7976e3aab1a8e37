/*
 * Lays out the cards a tool's screen uses to show facts: FactCard draws a full-width card with a
 * title row, then runs the caller's content in its padded column. Rows placed there, such as
 * FactRow or DenseFactRow, share that column's spacing. FactRow puts the label above its value, so
 * a long value wraps under it. DenseFactRow keeps both on one line, with a fixed-width label
 * column and a right-aligned value.
 */
package io.github.quademex.yichuan.view.tools

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import io.github.quademex.yichuan.ui.theme.YichuanSpace

/** A tool's card: a title with an optional icon over its rows. */
@Composable
fun FactCard(title: String, icon: ImageVector? = null, content: @Composable ColumnScope.() -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        // spacedBy applies to every child, so TitleGap also separates each row that content emits,
        // not only the title from the first row.
        Column(Modifier.padding(YichuanSpace.Card), verticalArrangement = Arrangement.spacedBy(YichuanSpace.TitleGap)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // With no icon nothing is emitted, so the title starts at the left edge without
                // the 8dp gap.
                if (icon != null) Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp))
                Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            }
            content()
        }
    }
}

/** A label and its value; the value may run over several lines. */
@Composable
fun FactRow(label: String, value: String) {
    // This 2dp padding is added on top of the card's TitleGap between rows.
    Column(Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
        Text(label, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(value, style = MaterialTheme.typography.bodyMedium)
    }
}

/** A label and a short value on one line. */
@Composable
fun DenseFactRow(label: String, value: String) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        Text(
            label,
            modifier = Modifier.width(112.dp),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // weight(1f) gives the value all the width the 112dp label leaves; a 360dp row leaves it
        // 248dp.
        Text(value, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodySmall, textAlign = TextAlign.End)
    }
}
