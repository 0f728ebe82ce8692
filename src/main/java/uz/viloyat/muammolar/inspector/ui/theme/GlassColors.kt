/*
 * Holds one glass-style color set; data class equality and copy cover all ten colors.
 */
package uz.viloyat.muammolar.inspector.ui.theme

import androidx.compose.ui.graphics.Color

data class GlassColors(
    val text: Color,
    val sub: Color,
    val panel: Color,
    val panelStrong: Color,
    val edge: Color,
    val railGlass: Color,
    val inputBg: Color,
    val pageBackground: Color,
    val blobOne: Color,
    val blobTwo: Color
)
