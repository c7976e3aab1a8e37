/*
 * Builds a glass-style modifier chain from the current Material color scheme: a shadow that is not
 * clipped, a clip to the shape, a translucent surface fill, and a 1 dp border. The border fades
 * top to bottom from the highlight alpha to the hairline alpha of onSurface. Light or dark mode is
 * inferred from the surface color's luminance, not from a theme flag.
 */
package io.github.quademex.yichuan.view.main.liquid

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.unit.dp
import io.github.quademex.yichuan.ui.theme.YichuanGlass

/**
 * 通用"玻璃质感"修饰符：阴影 + 半透明表面填充 + 微弱上亮下暗描边。
 */
@Composable
fun Modifier.yichuanGlass(
    shape: Shape = RoundedCornerShape(YichuanGlass.CornerRadiusDp.dp),
    level: YichuanGlass.Level = YichuanGlass.Level.Bar,
    bodyAlphaOverride: Float? = null,
): Modifier {
    val cs = MaterialTheme.colorScheme
    // Luminance above 0.5 counts as light. For example, a white surface (1.0) is light and a
    // near-black one (0.05) is dark. A non-null override skips this choice entirely.
    val isLight = cs.surface.luminance() > .5f
    // 浅色模式下表面填充更不透明，深色模式略通透。
    val bodyAlpha = bodyAlphaOverride ?: if (isLight) YichuanGlass.LightSurfaceAlpha else YichuanGlass.DarkSurfaceAlpha
    // The shadow is applied before the clip so it can draw outside the shape, since clipping first
    // would cut it off. The fill and border come after the clip.
    return this
        .shadow(
            elevation = level.elevationDp.dp,
            shape = shape,
            clip = false,
            ambientColor = Color.Black.copy(alpha = YichuanGlass.AmbientShadowAlpha),
            spotColor = Color.Black.copy(alpha = YichuanGlass.SpotShadowAlpha),
        )
        .clip(shape)
        .background(cs.surface.copy(alpha = bodyAlpha))
        .border(
            width = 1.dp,
            brush = Brush.verticalGradient(
                listOf(
                    cs.onSurface.copy(alpha = YichuanGlass.HighlightAlpha),
                    cs.onSurface.copy(alpha = YichuanGlass.HairlineAlpha),
                ),
            ),
            shape = shape,
        )
}
