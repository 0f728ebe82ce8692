/*
 * Shared glass-style UI pieces: a text field color set and shape, a card container, a pill shape
 * and a light/dark toggle button. Colors are read from LocalGlassColors.current at composition
 * time, so these pieces follow whatever palette is current where they are used. GlassCard applies
 * the caller's modifier first, then the optional click handler, background, border and padding,
 * and places its content in a Column.
 */
package uz.viloyat.muammolar.inspector.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.LightMode
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.TextFieldColors
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import uz.viloyat.muammolar.inspector.ui.theme.LocalGlassColors

/** Matn maydonlari uchun chegara shakli. */
val GlassFieldShape = RoundedCornerShape(12.dp)

/**
 * Matn maydoni ranglari: fon — inputBg, pastki chiziq (indicator) — shaffof.
 */
@Composable
fun glassFieldColors(): TextFieldColors = TextFieldDefaults.colors(
    focusedContainerColor = LocalGlassColors.current.inputBg,
    unfocusedContainerColor = LocalGlassColors.current.inputBg,
    disabledContainerColor = LocalGlassColors.current.inputBg,
    focusedIndicatorColor = Color.Transparent,
    unfocusedIndicatorColor = Color.Transparent,
    disabledIndicatorColor = Color.Transparent,
)

/**
 * Kontentga o'ralgan glass karta — panel foni va 1dp kontur chegara bilan.
 *
 * onClick berilsa — bosiladigan qiladi. Indication = null: un efekti yo'q.
 */
@Composable
fun GlassCard(
    modifier: Modifier = Modifier,
    corner: Dp = 18.dp,
    onClick: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The palette is read once and shared by the background and the border.
    val g = LocalGlassColors.current
    val shape = RoundedCornerShape(corner)
    val clickModifier = if (onClick != null) {
        // Remembered so the same interaction source is kept across recompositions instead of a new
        // one being made on every pass.
        val interactionSource = remember { MutableInteractionSource() }
        // With indication = null, a press gives no visual feedback, but the click still fires.
        Modifier.clickable(interactionSource = interactionSource, indication = null, onClick = onClick)
    } else Modifier
    // The click modifier comes before background and padding, so the whole card, padding included,
    // is tappable. Padding comes after the border, so the content sits 14dp inside the outline.
    Column(
        modifier
            .then(clickModifier)
            .background(g.panel, shape)
            .border(1.dp, g.edge, shape)
            .padding(14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Children stack from the top and line up on the start edge, as the Column arrangement
        // sets.
        content()
    }
}

/** Pill shakldagi chegara (50% burchak). */
val PillShape = RoundedCornerShape(50)

/**
 * Yorug' rejimda — quyosh (LightMode), qorong'i rejimda — oy (DarkMode).
 */
@Composable
fun DarkModeToggle(isDark: Boolean, onToggle: () -> Unit) {
    // The toggle keeps no state: it only calls onToggle, and the caller owns isDark.
    IconButton(onClick = onToggle) {
        // The icon shows the mode a tap would switch to. When isDark is true, the sun (LightMode)
        // is shown.
        Icon(
            imageVector = if (isDark) Icons.Filled.LightMode else Icons.Filled.DarkMode,
            contentDescription = if (isDark) "Yorug' rejim" else "Qorong'i rejim",
        )
    }
}
