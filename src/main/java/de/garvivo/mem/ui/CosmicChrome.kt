/*
 * Draws the app's themed chrome: a full-screen background image picked from the current
 * LenoteDesign, plus a top bar with a gradient title. CosmicContent layers caller content over
 * that backdrop. backgroundResource turns the design read from LocalLenoteDesign into a drawable
 * id for the backdrop.
 */
package de.garvivo.mem.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import de.garvivo.mem.R
import de.garvivo.mem.ui.theme.LenoteDesign
import de.garvivo.mem.ui.theme.LocalLenoteDesign

@Composable
fun CosmicBackdrop() {
    // Reading the composition local means the backdrop recomposes and swaps its image when the
    // provided design changes.
    val design = LocalLenoteDesign.current
    // A null contentDescription marks the image as decorative. Crop fills the whole screen and
    // trims any overflow instead of leaving bars.
    Image(
        painter = painterResource(backgroundResource(design)),
        contentDescription = null,
        modifier = Modifier.fillMaxSize(),
        contentScale = ContentScale.Crop,
    )
}

@Composable
fun CosmicContent(content: @Composable () -> Unit) {
    Box(modifier = Modifier.fillMaxSize()) {
        // Box draws its children in order, so the backdrop must come first or it would cover the
        // content.
        CosmicBackdrop()
        content()
    }
}

@Composable
fun CosmicTopBar() {
    // statusBarsPadding comes before height, so the bar's total height is the status bar inset
    // plus 52dp of usable space.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .statusBarsPadding()
            .height(52.dp),
    ) {
        Row(
            modifier = Modifier
                .align(Alignment.CenterStart)
                .padding(horizontal = 20.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // The brush spans the text's width. It runs from blue at the left through violet stops
            // at 28% and 55% to near-white at the right.
            Text(
                text = "LitNote",
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge.copy(
                    brush = Brush.horizontalGradient(
                        0.0f to Color(0xFF3C9BFF),
                        0.28f to Color(0xFF587CFF),
                        0.55f to Color(0xFFB8A9FF),
                        1.0f to Color(0xFFF4F0FF),
                    ),
                ),
            )
        }
    }
}

/**
 * The when has no else branch, so every LenoteDesign value needs its own entry here.
 */
private fun backgroundResource(design: LenoteDesign): Int = when (design) {
    LenoteDesign.PLANET_GLOW -> R.drawable.bg_planet_glow
    LenoteDesign.COSMIC_NEBULA -> R.drawable.bg_cosmic_nebula
    LenoteDesign.PLUM_GLOW -> R.drawable.bg_plum_glow
    LenoteDesign.MIDNIGHT_SILK -> R.drawable.bg_midnight_silk
    LenoteDesign.EMERALD_AURORA -> R.drawable.bg_emerald_aurora
    LenoteDesign.COPPER_ECLIPSE -> R.drawable.bg_copper_eclipse
    LenoteDesign.SILVER_WAVES -> R.drawable.bg_silver_waves
    LenoteDesign.ORBITAL_LINES -> R.drawable.bg_orbital_lines
    LenoteDesign.PRISM_AURORA -> R.drawable.bg_prism_aurora
    LenoteDesign.TOPOGRAPHIC_CALM -> R.drawable.bg_topographic_calm
}
