/*
 * Constant design values for the translucent glass surfaces. They cover elevation per surface
 * level, corner and bar sizes in dp, surface alpha for dark and light, edge and shadow alphas, and
 * grouped refraction and frost parameters.
 */
package io.github.quademex.yichuan.ui.theme

/**
 * 文鸢的液态玻璃 token。
 */
object YichuanGlass {
    enum class Level(val elevationDp: Int) { Card(0), Bar(10), Sheet(18) }

    const val CornerRadiusDp = 28
    const val BarHeightDp = 64
    /**
     * Space kept clear for the bar: 64 + 20 = 84 dp.
     */
    const val BarReservedHeightDp = BarHeightDp + 20
    const val BarMarginHorizontalDp = 16
    const val BarMarginVerticalDp = 10

    // 表面透明度
    const val DarkSurfaceAlpha = 0.74f
    const val LightSurfaceAlpha = 0.82f

    // 边/光/影
    const val HairlineAlpha = 0.04f
    const val HighlightAlpha = 0.16f
    const val AmbientShadowAlpha = 0.18f
    const val SpotShadowAlpha = 0.30f

    object Refraction {
        const val HeightDp = 24f
        const val AmountDp = 24f
        const val BlurRadiusDp = 2f
        const val Zoom = 0f
        const val TintAlpha = 0.8f
        const val DepthEffect = 0.35f
        const val Dispersion = 0f
    }

    object Frost {
        const val BlurDp = 4f
        const val TintAlpha = 0.86f
    }
}
