/*
 * Builds the app's Material 3 theme from a LenoteDesign. LenoteTheme exposes the design through
 * LocalLenoteDesign and wraps content in MaterialTheme with a dark color scheme. The accent and
 * accentContainer lookups feed lenoteColors, which is the only part of the theme that depends on
 * the design. Typography and shapes are the same for every design.
 */
package de.garvivo.mem.ui.theme

import android.graphics.Typeface
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * This public color sits outside the color scheme, so it stays the same for every design.
 */
val PositiveAmountColor = Color(0xFF65E89A)

/**
 * Built once from a platform font family name; every style in LenoteTypography uses it.
 */
private val RoundedFont = FontFamily(
    typeface = Typeface.create("sans-serif-rounded", Typeface.NORMAL)
)

/**
 * The Material defaults serve as bases, so each copy keeps the letter spacing it does not
 * override, and the non-body styles also keep their default line heights.
 */
private val DefaultTypography = Typography()

/**
 * Display, headline and title styles are enlarged and bolded, body styles get explicit line
 * heights, and label styles keep their default weight; sizes step down within each group, e.g.
 * display 60, 50, 40 sp.
 */
private val LenoteTypography = Typography(
    displayLarge = DefaultTypography.displayLarge.copy(
        fontSize = 60.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = RoundedFont
    ),
    displayMedium = DefaultTypography.displayMedium.copy(
        fontSize = 50.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = RoundedFont
    ),
    displaySmall = DefaultTypography.displaySmall.copy(
        fontSize = 40.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = RoundedFont
    ),
    headlineLarge = DefaultTypography.headlineLarge.copy(
        fontSize = 36.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = RoundedFont
    ),
    headlineMedium = DefaultTypography.headlineMedium.copy(
        fontSize = 30.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = RoundedFont
    ),
    headlineSmall = DefaultTypography.headlineSmall.copy(
        fontSize = 26.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = RoundedFont
    ),
    titleLarge = DefaultTypography.titleLarge.copy(
        fontSize = 24.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = RoundedFont
    ),
    titleMedium = DefaultTypography.titleMedium.copy(
        fontSize = 19.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = RoundedFont
    ),
    titleSmall = DefaultTypography.titleSmall.copy(
        fontSize = 17.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = RoundedFont
    ),
    bodyLarge = DefaultTypography.bodyLarge.copy(
        fontSize = 19.sp,
        fontFamily = RoundedFont,
        lineHeight = 26.sp
    ),
    bodyMedium = DefaultTypography.bodyMedium.copy(
        fontSize = 17.sp,
        fontFamily = RoundedFont,
        lineHeight = 23.sp
    ),
    bodySmall = DefaultTypography.bodySmall.copy(
        fontSize = 15.sp,
        fontFamily = RoundedFont,
        lineHeight = 20.sp
    ),
    labelLarge = DefaultTypography.labelLarge.copy(
        fontSize = 16.sp,
        fontFamily = RoundedFont
    ),
    labelMedium = DefaultTypography.labelMedium.copy(
        fontSize = 14.sp,
        fontFamily = RoundedFont
    ),
    labelSmall = DefaultTypography.labelSmall.copy(
        fontSize = 13.sp,
        fontFamily = RoundedFont
    )
)

/**
 * Only small, medium and large are set; extraSmall and extraLarge keep the Material defaults.
 */
private val CosmicShapes = Shapes(
    small = RoundedCornerShape(10.dp),
    medium = RoundedCornerShape(14.dp),
    large = RoundedCornerShape(20.dp)
)

/**
 * Readers outside LenoteTheme get PLANET_GLOW; because the local is static, a changed design
 * recomposes the whole provided subtree rather than only the readers.
 */
val LocalLenoteDesign = staticCompositionLocalOf { LenoteDesign.PLANET_GLOW }

/**
 * Primary and secondary share the same accent pair, so only four slots change between designs;
 * every other passed slot is fixed, and slots not passed keep the darkColorScheme defaults.
 */
private fun lenoteColors(design: LenoteDesign): ColorScheme = darkColorScheme(
    primary = design.accent,
    onPrimary = Color(0xFF071019),
    primaryContainer = design.accentContainer,
    onPrimaryContainer = Color(0xFFF4F3FA),
    secondary = design.accent,
    onSecondary = Color(0xFF071019),
    secondaryContainer = design.accentContainer,
    onSecondaryContainer = Color(0xFFF4F3FA),
    tertiary = Color(0xFF4B83FF),
    onTertiary = Color.White,
    tertiaryContainer = Color(0xFF17264B),
    onTertiaryContainer = Color.White,
    background = Color(0xFF050608),
    onBackground = Color.White,
    surface = Color(0xFF050608),
    onSurface = Color.White,
    surfaceVariant = Color(0xFF0D0F14),
    onSurfaceVariant = Color(0xFFE8E7EF),
    error = Color(0xFFFF6685),
    onError = Color.White,
    outline = Color(0xFF242731),
    outlineVariant = Color(0xFF171A20)
)

/**
 * The when has no else branch, so adding a LenoteDesign constant fails compilation until it gets a
 * color here and in accentContainer.
 */
private val LenoteDesign.accent: Color
    get() = when (this) {
        LenoteDesign.PLANET_GLOW -> Color(0xFFA9BEFF)
        LenoteDesign.COSMIC_NEBULA -> Color(0xFFC4B9FF)
        LenoteDesign.PLUM_GLOW -> Color(0xFFFFB2CF)
        LenoteDesign.MIDNIGHT_SILK -> Color(0xFFC6D0FF)
        LenoteDesign.EMERALD_AURORA -> Color(0xFF72F2C0)
        LenoteDesign.COPPER_ECLIPSE -> Color(0xFFFFC596)
        LenoteDesign.SILVER_WAVES -> Color(0xFFD5E7FF)
        LenoteDesign.ORBITAL_LINES -> Color(0xFF7EC8FF)
        LenoteDesign.PRISM_AURORA -> Color(0xFF8DDCFF)
        LenoteDesign.TOPOGRAPHIC_CALM -> Color(0xFFBDBBFF)
    }

/**
 * This is the darker counterpart of accent, used for both the primary and secondary containers,
 * whose text uses a fixed light on-container color.
 */
private val LenoteDesign.accentContainer: Color
    get() = when (this) {
        LenoteDesign.PLANET_GLOW -> Color(0xFF263A64)
        LenoteDesign.COSMIC_NEBULA -> Color(0xFF332D67)
        LenoteDesign.PLUM_GLOW -> Color(0xFF60354D)
        LenoteDesign.MIDNIGHT_SILK -> Color(0xFF37415F)
        LenoteDesign.EMERALD_AURORA -> Color(0xFF174C3F)
        LenoteDesign.COPPER_ECLIPSE -> Color(0xFF5B3928)
        LenoteDesign.SILVER_WAVES -> Color(0xFF35495E)
        LenoteDesign.ORBITAL_LINES -> Color(0xFF203D64)
        LenoteDesign.PRISM_AURORA -> Color(0xFF284967)
        LenoteDesign.TOPOGRAPHIC_CALM -> Color(0xFF32365F)
    }

@Composable
fun LenoteTheme(
    design: LenoteDesign,
    content: @Composable () -> Unit
) {
    // The provider wraps MaterialTheme so content can read both the design and the theme; the
    // color scheme is rebuilt from design on each recomposition of LenoteTheme.
    CompositionLocalProvider(LocalLenoteDesign provides design) {
        MaterialTheme(
            colorScheme = lenoteColors(design),
            shapes = CosmicShapes,
            typography = LenoteTypography,
            content = content
        )
    }
}
