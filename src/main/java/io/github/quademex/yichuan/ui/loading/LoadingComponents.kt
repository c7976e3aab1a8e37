/*
 * Provides Compose loading visuals: an indeterminate progress ring with an optional label beside
 * or below it, a full-width padded block that centers a labeled ring, and a modifier that paints a
 * skeleton placeholder with a sweeping highlight. The public ring function decides semantics and
 * label layout, then delegates drawing to a private core that sizes a Material circular indicator
 * from RingSize. The shimmer modifier reads the theme and an infinite transition inside composed,
 * so each modified element keeps its own animation state.
 */
package io.github.quademex.yichuan.ui.loading

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import io.github.quademex.yichuan.ui.theme.YichuanMotion

@Composable
public fun YichuanIndeterminateRing(
    modifier: Modifier = Modifier,
    size: RingSize = RingSize.Regular,
    color: Color = MaterialTheme.colorScheme.primary,
    trackColor: Color = color.copy(alpha = 0.16f),
    label: String? = null,
    labelPlacement: RingLabelPlacement = RingLabelPlacement.End,
    labelStyle: TextStyle? = null,
    contentDescription: String? = null,
) {
    // An explicit contentDescription wins; with only a label, merging descendants lets the Text
    // inside become the spoken description, so the ring and its label read as one element. With
    // neither, the modifier is left untouched.
    val announce = contentDescription ?: label
    val wrapped = if (announce != null) {
        modifier.semantics(mergeDescendants = true) {
            if (contentDescription != null) this.contentDescription = contentDescription
        }
    } else modifier

    // Without a label the caller's modifier and semantics go straight onto the sized ring box.
    if (label == null) {
        RingCore(wrapped, size, color, trackColor)
        return
    }

    // An explicit labelStyle overrides these defaults: a stacked label gets bodySmall, a side
    // label gets bodyMedium.
    val style = labelStyle ?: when (labelPlacement) {
        RingLabelPlacement.Below -> MaterialTheme.typography.bodySmall
        else -> MaterialTheme.typography.bodyMedium
    }
    val textColor = MaterialTheme.colorScheme.onSurfaceVariant

    when (labelPlacement) {
        RingLabelPlacement.End -> Row(
            modifier = wrapped,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A fresh Modifier is passed so the caller's modifier applies once, to the Row, and
            // not again to the ring.
            RingCore(Modifier, size, color, trackColor)
            Text(label, style = style, color = textColor)
        }
        RingLabelPlacement.Below -> Column(
            modifier = wrapped,
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            RingCore(Modifier, size, color, trackColor)
            Text(label, style = style, color = textColor)
        }
    }
}

@Composable
private fun RingCore(
    modifier: Modifier,
    size: RingSize,
    color: Color,
    trackColor: Color,
) {
    // The Box fixes the diameter and the indicator fills it, so RingSize alone decides both the
    // ring's size and its stroke.
    Box(modifier.size(size.diameter), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(
            modifier = Modifier.fillMaxSize(),
            strokeWidth = size.stroke,
            color = color,
            trackColor = trackColor,
        )
    }
}

@Composable
public fun YichuanLoadingBlock(
    label: String,
    modifier: Modifier = Modifier,
    size: RingSize = RingSize.Page,
) {
    // The caller's modifier sizes only this outer box; the ring inside uses its default colors and
    // semantics.
    Box(
        modifier.fillMaxWidth().padding(vertical = 28.dp),
        Alignment.Center,
    ) {
        YichuanIndeterminateRing(
            size = size,
            label = label,
            labelPlacement = RingLabelPlacement.Below,
        )
    }
}

public fun Modifier.yichuanShimmer(
    shape: Shape = RoundedCornerShape(8.dp),
    baseColor: Color = Color.Unspecified,
): Modifier = composed {
    // Color.Unspecified marks "not given", because a default argument here cannot read
    // MaterialTheme.
    val color = if (baseColor == Color.Unspecified) {
        MaterialTheme.colorScheme.surfaceContainerHighest
    } else baseColor

    // In previews the placeholder is a static fill with no running animation.
    if (LocalInspectionMode.current) {
        clip(shape).background(color)
    } else {
        // A light base (luminance above 0.5) needs a strong white band to show; a dark base gets
        // only a faint one.
        val highlight = Color.White.copy(alpha = if (color.luminance() > 0.5f) 0.65f else 0.09f)
        val transition = rememberInfiniteTransition(label = "yichuan shimmer")
        val progress by transition.animateFloat(
            initialValue = 0f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(
                animation = tween(durationMillis = YichuanMotion.ShimmerCycleDurationMillis, easing = LinearEasing),
                repeatMode = RepeatMode.Restart,
            ),
            label = "yichuan shimmer cycle",
        )
        // The sweep finishes early in each cycle and holds at the end for the remainder.
        val span = (progress / YichuanMotion.ShimmerSweepFraction).coerceIn(0f, 1f)
        // drawBehind paints the band over the fill but beneath any content, and the earlier clip
        // keeps it inside the shape.
        clip(shape).background(color).drawBehind {
            val bandWidth = size.width * 0.9f
            // With width 100 the band is 90 wide: at span 0 the centre is at -90, so the gradient
            // covers -135 to -45, fully off the left edge; at span 1 the centre is at 190,
            // covering 145 to 235, fully off the right. The band therefore enters and leaves
            // unseen.
            val start = -bandWidth + span * (size.width + bandWidth * 2f)
            drawRect(
                brush = Brush.horizontalGradient(
                    colors = listOf(Color.Transparent, highlight, Color.Transparent),
                    startX = start - bandWidth / 2f,
                    endX = start + bandWidth / 2f,
                ),
                size = size,
            )
        }
    }
}
