/*
 * Chooses the Material 3 color scheme from the user's settings and wraps composable content in it,
 * together with the settings themselves. YichuanTheme first asks rememberIsDark whether dark
 * colors apply. It then takes the first source that matches, in a fixed order: the fixed soft-dark
 * palette, the platform dynamic scheme, a scheme generated from a preset seed, and finally the
 * stock light or dark scheme. presetPrimaryColor and presetScheme build their colors the same way:
 * a tonal-spot scheme made from the seed in HCT space at standard contrast, with each color role
 * read back as ARGB.
 */
package io.github.quademex.yichuan.ui.theme

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import com.google.android.material.color.utilities.DynamicColor
import com.google.android.material.color.utilities.Hct
import com.google.android.material.color.utilities.MaterialDynamicColors
import com.google.android.material.color.utilities.SchemeTonalSpot
import io.github.quademex.yichuan.data.ThemeMode
import io.github.quademex.yichuan.data.YichuanSettings

/**
 * Stock Material 3 schemes with no overrides, used only when no other color source applies.
 */
private val LightColors = lightColorScheme()
private val DarkColors = darkColorScheme()

// "柔和黑暗"：中性灰的暗色主题——不是纯黑（#000000），而是炭灰（#181818 一带）。
private val SoftDarkColors = darkColorScheme(
    primary = Color(0xFF8FB4E8),
    onPrimary = Color(0xFF12314F),
    primaryContainer = Color(0xFF29486A),
    onPrimaryContainer = Color(0xFFCFE1FB),
    inversePrimary = Color(0xFF41618A),
    secondary = Color(0xFFC0C0C0),
    onSecondary = Color(0xFF272727),
    secondaryContainer = Color(0xFF3D3D3D),
    onSecondaryContainer = Color(0xFFD9D9D9),
    tertiary = Color(0xFFC2C0C6),
    onTertiary = Color(0xFF2B2A2E),
    tertiaryContainer = Color(0xFF424046),
    onTertiaryContainer = Color(0xFFDEDCE2),
    background = Color(0xFF181818),
    onBackground = Color(0xFFC9C9C9),
    surface = Color(0xFF181818),
    onSurface = Color(0xFFC9C9C9),
    surfaceVariant = Color(0xFF2C2C2C),
    onSurfaceVariant = Color(0xFF9E9E9E),
    surfaceTint = Color(0xFF8FB4E8),
    inverseSurface = Color(0xFFE2E2E2),
    inverseOnSurface = Color(0xFF2E2E2E),
    error = Color(0xFFEBA9A6),
    onError = Color(0xFF5C1512),
    errorContainer = Color(0xFF85231F),
    onErrorContainer = Color(0xFFF6DAD8),
    outline = Color(0xFF565656),
    outlineVariant = Color(0xFF333333),
    scrim = Color(0xFF000000),
    surfaceBright = Color(0xFF353535),
    surfaceDim = Color(0xFF181818),
    surfaceContainer = Color(0xFF1F1F1F),
    surfaceContainerHigh = Color(0xFF292929),
    surfaceContainerHighest = Color(0xFF343434),
    surfaceContainerLow = Color(0xFF1B1B1B),
    surfaceContainerLowest = Color(0xFF0F0F0F)
)

/**
 * Must run inside composition, because FollowSystem reads the current system setting through
 * isSystemInDarkTheme.
 */
@Composable
fun rememberIsDark(settings: YichuanSettings): Boolean = when (settings.themeMode) {
    ThemeMode.FollowSystem -> isSystemInDarkTheme()
    // SoftDark counts as dark here, so any caller that uses this flag treats it like Dark, even
    // though YichuanTheme gives SoftDark its own palette.
    ThemeMode.Dark, ThemeMode.SoftDark -> true
    ThemeMode.Light -> false
}

/**
 * Primary color of the tonal-spot scheme built from [seed].
 */
fun presetPrimaryColor(seed: Int, dark: Boolean): Color {
    // Uses the same seed conversion, contrast level and primary role as presetScheme, so for a
    // given seed and dark flag this equals the primary of the scheme presetScheme builds.
    val scheme = SchemeTonalSpot(Hct.fromInt(seed), dark, 0.0)
    return Color(MaterialDynamicColors().primary().getArgb(scheme))
}

@Composable
fun YichuanTheme(settings: YichuanSettings, content: @Composable () -> Unit) {
    val dark = rememberIsDark(settings)
    // The when takes the first true branch, so the order sets priority. For example, SoftDark with
    // dynamicColor on still gives SoftDarkColors, and dynamicColor on an API 30 device falls
    // through to the preset or stock scheme.
    val colorScheme = when {
        // 软黑暗固定为中性色板暗色，使用独立 dark scheme，不与动态/品牌色板重叠。
        settings.themeMode == ThemeMode.SoftDark -> SoftDarkColors

        // 动态 (Material You) 需要 Android 12+，优先于预设色板。
        settings.dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
            // LocalContext can only be read in a composable, and the dynamic schemes take their
            // colors from the device's system palette through this context.
            val context = LocalContext.current
            if (dark) dynamicDarkColorScheme(context)
            else dynamicLightColorScheme(context)
        }

        // A preset palette wins over the static theme fallback.
        settings.palette.seed != null -> presetScheme(settings.palette.seed!!, dark)
        // Reached only when the mode is not SoftDark, dynamic color is off or unsupported, and no
        // preset seed is set.
        dark -> DarkColors
        else -> LightColors
    }

    // Descendants read this same settings object through YichuanSettings.Local without it being
    // passed down, and it matches the one that chose colorScheme.
    CompositionLocalProvider(YichuanSettings.Local provides settings) {
        MaterialTheme(colorScheme = colorScheme, content = content)
    }
}

/** Build a full M3 tonal color scheme from a single seed color using the M3 dynamic-color engine. */
private fun presetScheme(seed: Int, dark: Boolean): ColorScheme {
    // A contrast level of 0.0 gives the standard-contrast variant of the tonal-spot scheme.
    val scheme = SchemeTonalSpot(Hct.fromInt(seed), dark, /* contrastLevel = */ 0.0)
    val c = MaterialDynamicColors()
    // Local helper that resolves each dynamic color role against this one scheme into a Compose
    // Color.
    fun DynamicColor.dyn() = Color(getArgb(scheme))
    // copy keeps any role not listed below from the stock scheme of the same brightness, so the
    // result is a complete ColorScheme.
    val base = if (dark) darkColorScheme() else lightColorScheme()
    return base.copy(
        primary = c.primary().dyn(), onPrimary = c.onPrimary().dyn(),
        primaryContainer = c.primaryContainer().dyn(), onPrimaryContainer = c.onPrimaryContainer().dyn(),
        inversePrimary = c.inversePrimary().dyn(),
        secondary = c.secondary().dyn(), onSecondary = c.onSecondary().dyn(),
        secondaryContainer = c.secondaryContainer().dyn(), onSecondaryContainer = c.onSecondaryContainer().dyn(),
        tertiary = c.tertiary().dyn(), onTertiary = c.onTertiary().dyn(),
        tertiaryContainer = c.tertiaryContainer().dyn(), onTertiaryContainer = c.onTertiaryContainer().dyn(),
        background = c.background().dyn(), onBackground = c.onBackground().dyn(),
        surface = c.surface().dyn(), onSurface = c.onSurface().dyn(),
        surfaceVariant = c.surfaceVariant().dyn(), onSurfaceVariant = c.onSurfaceVariant().dyn(),
        surfaceTint = c.surfaceTint().dyn(),
        inverseSurface = c.inverseSurface().dyn(), inverseOnSurface = c.inverseOnSurface().dyn(),
        error = c.error().dyn(), onError = c.onError().dyn(),
        errorContainer = c.errorContainer().dyn(), onErrorContainer = c.onErrorContainer().dyn(),
        outline = c.outline().dyn(), outlineVariant = c.outlineVariant().dyn(),
        scrim = c.scrim().dyn(),
        surfaceBright = c.surfaceBright().dyn(), surfaceDim = c.surfaceDim().dyn(),
        surfaceContainer = c.surfaceContainer().dyn(),
        surfaceContainerHigh = c.surfaceContainerHigh().dyn(),
        surfaceContainerHighest = c.surfaceContainerHighest().dyn(),
        surfaceContainerLow = c.surfaceContainerLow().dyn(),
        surfaceContainerLowest = c.surfaceContainerLowest().dyn()
    )
}
