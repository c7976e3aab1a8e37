/*
 * Draws the onboarding screen's tinted backdrop and the animated icon badge for each step. Both
 * read the step's colour from stepTone and check isDarkSurface to pick stronger alphas on dark
 * surfaces. OnbBackdrop stacks three AuroraSpot radial glows over the surface colour. OnbStepIcon
 * layers a glow, a fading ripple and a solid disc, and restarts its animations whenever step
 * changes.
 */
package io.github.quademex.yichuan.view.onboarding

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

/** 按步骤选择主题色：1 → tertiary，2 → secondary，其余 → primary。*/
@Composable
private fun stepTone(step: Int): Color {
  val cs = MaterialTheme.colorScheme
  return when (step) {
    1 -> cs.tertiary
    2 -> cs.secondary
    else -> cs.primary
  }
}

/**
 * Uses the same step mapping as stepTone, so the icon tint is always the matching "on" colour for
 * the disc behind it.
 */
@Composable
private fun onStepTone(step: Int): Color {
  val cs = MaterialTheme.colorScheme
  return when (step) {
    1 -> cs.onTertiary
    2 -> cs.onSecondary
    else -> cs.onPrimary
  }
}

@Composable
private fun isDarkSurface(): Boolean {
  val s = MaterialTheme.colorScheme.surface
  // Weighted luminance of the surface's stored channels: white gives 1.0 (light), black gives 0
  // (dark).
  val lum = 0.299f * s.red + 0.587f * s.green + 0.114f * s.blue
  return lum < 0.5f
}

@Composable
private fun AuroraSpot(color: Color, alpha: Float, center: Offset, radiusDp: Float) {
  val r = radiusDp.dp
  Canvas(Modifier.fillMaxSize()) {
    val rPx = r.toPx()
    drawCircle(
      brush =
        Brush.radialGradient(
          colorStops = arrayOf(0f to color.copy(alpha = alpha), 0.55f to color.copy(alpha = alpha * 0.42f), 1f to Color.Transparent),
          center = Offset(center.x * size.width, center.y * size.height),
          radius = rPx,
        ),
      radius = rPx,
      center = Offset(center.x * size.width, center.y * size.height),
    )
  }
}

@Composable
fun OnbBackdrop(step: Int) {
  val cs = MaterialTheme.colorScheme
  val tone = stepTone(step)
  val dark = isDarkSurface()

  val aIntense = if (dark) 0.30f else 0.14f
  val aSoft = if (dark) 0.20f else 0.09f

  // Colours are compared by value: step 2 pairs secondary with tertiary, and every other step
  // pairs with secondary.
  val complement = if (tone == cs.secondary) cs.tertiary else cs.secondary

  Box(
    Modifier.fillMaxSize()
      .background(cs.surface),
  ) {
    AuroraSpot(tone, aIntense, Offset(0.18f, 0.12f), 560f)
    AuroraSpot(complement, aSoft, Offset(0.88f, 0.04f), 420f)
    // Uses primary unless the step tone is already primary; on a dark surface its alpha is 0.20 ×
    // 0.7 = 0.14.
    AuroraSpot(
      if (tone == cs.primary) cs.secondary else cs.primary,
      aSoft * 0.7f,
      Offset(0.05f, 0.62f),
      380f,
    )
  }
}

/** 图标容器：径向色雾 + 步骤色实心圆，切屏时图标缩放 + 色雾波纹动画。 */
@Composable
fun OnbStepIcon(icon: ImageVector, step: Int) {
  val tone = stepTone(step)
  val dark = isDarkSurface()

  // Keying remember on step builds fresh Animatables on each step change, so they restart from
  // 0.88 and 0.
  val sizeAnim = remember(step) { Animatable(0.88f) }
  val fxAnim = remember(step) { Animatable(0f) }

  LaunchedEffect(step) {
    sizeAnim.animateTo(1f, spring(dampingRatio = 0.62f, stiffness = 420f))
  }
  LaunchedEffect(step) {
    fxAnim.animateTo(1f, tween(520, easing = FastOutSlowInEasing))
  }

  Box(
    Modifier.size(112.dp)
      .scale(sizeAnim.value),
    contentAlignment = Alignment.Center,
  ) {
    Box(
      Modifier
        .fillMaxSize()
        .background(
          Brush.radialGradient(
            colorStops = arrayOf(0f to tone.copy(alpha = if (dark) 0.26f else 0.14f), 1f to Color.Transparent),
          ),
        ),
    )
    // Ripple: as fxAnim goes from 0 to 1, the ring grows from 0.72 to full size while its alpha
    // fades to 0; at 0.5 on a dark surface it is at 0.86 scale with 0.17 alpha.
    Box(
      Modifier
        .size(96.dp)
        .scale(0.72f + 0.28f * fxAnim.value)
        .clip(CircleShape)
        .background(Color.Transparent)
        .then(
          Modifier.background(
            color = tone.copy(alpha = (1f - fxAnim.value) * (if (dark) 0.34f else 0.20f)),
            shape = CircleShape,
          ),
        ),
    )
    Box(
      Modifier.size(64.dp).clip(CircleShape).background(tone),
      contentAlignment = Alignment.Center,
    ) {
      Icon(
        icon,
        null,
        Modifier.size(30.dp),
        tint = onStepTone(step),
      )
    }
  }
}
