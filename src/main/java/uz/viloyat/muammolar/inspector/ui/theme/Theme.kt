/*
 * Defines a dark and a light color set, each made of a glass palette plus a Material 3 color
 * scheme built from that palette's fields. InspektorTheme picks one pair from a single boolean,
 * puts the glass palette in a composition local and wraps the content in MaterialTheme, so both
 * stay in step. LiquidGlassBackdrop reads the glass palette from that local and paints a base
 * color with two radial glows.
 */
package uz.viloyat.muammolar.inspector.ui.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/** Status palette. */
val StatusRed = Color(0xFFE24B4A)
val StatusAmber = Color(0xFFEF9F27)
val StatusGreen = Color(0xFF3B9E63)
val StatusBlue = Color(0xFF3B82D8)
val BrandPurple = Color(0xFF8B5CF6)

/**
 * Arguments are positional, so their order must match the GlassColors constructor. LightGlass must
 * keep the same order.
 */
private val DarkGlass = GlassColors(
    Color(0xFFF5F6F8),
    Color(0xFFF5F6F8).copy(alpha = 0.62f),
    Color(0xFF20222A).copy(alpha = 0.55f),
    Color(0xFF282A34).copy(alpha = 0.75f),
    Color.White.copy(alpha = 0.14f),
    Color(0xFF14161E).copy(alpha = 0.55f),
    Color.White.copy(alpha = 0.06f),
    Color(0xFF0A0B10),
    StatusBlue.copy(alpha = 0.32f),
    BrandPurple.copy(alpha = 0.24f)
)

private val LightGlass = GlassColors(
    Color(0xFF14161C),
    Color(0xFF14161C).copy(alpha = 0.58f),
    Color.White.copy(alpha = 0.55f),
    Color.White.copy(alpha = 0.85f),
    Color.White.copy(alpha = 0.6f),
    Color.White.copy(alpha = 0.35f),
    Color(0xFF152B4E).copy(alpha = 0.04f),
    Color(0xFFEAF0FB),
    StatusBlue.copy(alpha = 0.32f),
    StatusGreen.copy(alpha = 0.2f)
)

/**
 * Composables used outside InspektorTheme get the dark glass palette here, while MaterialTheme
 * keeps its own default scheme, so the two can disagree.
 */
val LocalGlassColors = compositionLocalOf { DarkGlass }

/**
 * Material roles reuse the glass fields, so Material components and glass-drawn surfaces show the
 * same shades. Primary, secondary, tertiary and error are the same in both schemes.
 */
private val DarkColors: ColorScheme = darkColorScheme(
    primary = StatusBlue,
    onPrimary = Color.White,
    secondary = BrandPurple,
    secondaryContainer = DarkGlass.panelStrong,
    onSecondaryContainer = DarkGlass.text,
    tertiary = BrandPurple,
    tertiaryContainer = DarkGlass.panelStrong,
    onTertiaryContainer = DarkGlass.text,
    background = DarkGlass.pageBackground,
    onBackground = DarkGlass.text,
    surface = DarkGlass.panel,
    onSurface = DarkGlass.text,
    surfaceVariant = DarkGlass.panelStrong,
    onSurfaceVariant = DarkGlass.sub,
    error = StatusRed
)

private val LightColors: ColorScheme = lightColorScheme(
    primary = StatusBlue,
    onPrimary = Color.White,
    secondary = BrandPurple,
    secondaryContainer = LightGlass.panelStrong,
    onSecondaryContainer = LightGlass.text,
    tertiary = BrandPurple,
    tertiaryContainer = LightGlass.panelStrong,
    onTertiaryContainer = LightGlass.text,
    background = LightGlass.pageBackground,
    onBackground = LightGlass.text,
    surface = LightGlass.panel,
    onSurface = LightGlass.text,
    surfaceVariant = LightGlass.panelStrong,
    onSurfaceVariant = LightGlass.sub,
    error = StatusRed
)

@Composable
fun InspektorTheme(darkTheme: Boolean, content: @Composable () -> Unit) {
    // Both choices come from the same flag, so the glass palette and the Material scheme always
    // share a mode.
    val glass = if (darkTheme) DarkGlass else LightGlass
    val colors = if (darkTheme) DarkColors else LightColors
    // The local is provided outside MaterialTheme, so content inside MaterialTheme can read both.
    CompositionLocalProvider(LocalGlassColors provides glass) {
        MaterialTheme(
            colorScheme = colors,
            content = content
        )
    }
}

/** Decorative page background: base + soft radial blobs (no photo). */
@Composable
fun LiquidGlassBackdrop(modifier: Modifier = Modifier) {
    // Reading the local here means the backdrop redraws with the other palette when the theme flag
    // changes.
    val glass = LocalGlassColors.current
    // The base color is drawn first and the glows on top of it. On a 1000 by 2000 canvas,
    // maxDimension is 2000. The first glow is centred at (120, 160) with radius 1200. The second
    // is centred at (900, 1900) with radius 1300 and is drawn over the first where they overlap.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(glass.pageBackground)
            .drawBehind {
                // blob 1 - top-left area
                drawRect(
                    brush = Brush.radialGradient(
                        colors = listOf(glass.blobOne, Color.Transparent),
                        center = Offset(
                            size.width * 0.12f, size.height * 0.08f
                        ),
                        radius = size.maxDimension * 0.6f
                    )
                )
                // blob 2 - bottom-right area
                drawRect(
                    brush = Brush.radialGradient(
                        colors = listOf(glass.blobTwo, Color.Transparent),
                        center = Offset(
                            size.width * 0.9f, size.height * 0.95f
                        ),
                        radius = size.maxDimension * 0.65f
                    )
                )
            }
    )
}
