/*
 * Compose building blocks for a dark, translucent card style: a card with a vertical gradient,
 * thin border and optional accent stripe, two chips styled to match, and an overflow button that
 * opens a dropdown of actions. The shape and color values below are shared by the card and the
 * filter chip. The overflow menu keeps its own open state, and each item closes the menu before
 * running its action.
 */
package de.garvivo.mem.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The destructive flag makes CosmicOverflowMenu draw the label in the theme's error color; onClick
 * runs after the menu has closed.
 */
data class CosmicMenuAction(val label: String, val destructive: Boolean = false, val onClick: () -> Unit)

private val GlassShape = RoundedCornerShape(20.dp)
private val ChipShape = RoundedCornerShape(14.dp)
/**
 * Colors are ARGB literals, so the leading E6 makes both gradient stops about 90% opaque.
 */
private val GlassTop = Color(0xE6171A2A)
private val GlassBottom = Color(0xE60A0C14)
private val GlassBorder = Color(0x595F70B8)
@Composable
fun CosmicGlassCard(modifier: Modifier = Modifier, color: Color? = null, contentPadding: PaddingValues = PaddingValues(16.dp), content: @Composable ColumnScope.() -> Unit) {
    /**
     * Clip comes before background so the gradient and the accent stripe stay inside the rounded
     * corners; the border reuses GlassShape to follow the same edge.
     */
    Box(modifier.clip(GlassShape).background(Brush.verticalGradient(listOf(GlassTop, GlassBottom))).border(BorderStroke(1.dp, GlassBorder), GlassShape)) {
        // The stripe has no content, so defaultMinSize alone gives it a 4×52 dp size; it is drawn
        // before the Column, so content paints over it.
        if (color != null) Box(Modifier.align(Alignment.TopStart).background(color).defaultMinSize(4.dp, 52.dp))
        Column(Modifier.padding(contentPadding), content = content)
    }
}
@Composable fun CosmicFilterChip(selected: Boolean, onClick: () -> Unit, label: String) {
    // The positional border arguments are enabled, selected, unselected border color and selected
    // border color, so a selected chip gets a faint primary outline.
    FilterChip(selected = selected, onClick = onClick, label = { Text(label) }, shape = ChipShape, colors = FilterChipDefaults.filterChipColors(containerColor = Color(0xAA0A0C14), labelColor = MaterialTheme.colorScheme.onSurfaceVariant, selectedContainerColor = MaterialTheme.colorScheme.primaryContainer.copy(alpha = .92f), selectedLabelColor = MaterialTheme.colorScheme.onPrimaryContainer),  border = FilterChipDefaults.filterChipBorder(true, selected, GlassBorder, MaterialTheme.colorScheme.primary.copy(alpha = .45f)))
}
@Composable fun CosmicMetadataChip(text: String, modifier: Modifier = Modifier) {
    // One radius serves both clip and border so the outline traces the clipped edge.
    val cornerRadius = 10.dp
    Box(modifier.clip(RoundedCornerShape(cornerRadius)).background(Color(0x8023273A)).border(1.dp, Color(0x3D9EAAE2), RoundedCornerShape(cornerRadius)).padding(horizontal = 9.dp, vertical = 4.dp)) { Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium) }
}
@Composable fun CosmicOverflowMenu(actions: List<CosmicMenuAction>, modifier: Modifier = Modifier, contentDescription: String = "Weitere Aktionen") {
    var expanded by remember { mutableStateOf(false) }
    Box(modifier) {
        // The 48 dp minimum keeps the touch target usable; the semantics label gives screen
        // readers a name in place of the glyph.
        Box(Modifier.defaultMinSize(48.dp, 48.dp).clip(RoundedCornerShape(14.dp)).clickable(role = Role.Button) { expanded = true }.semantics { this.contentDescription = contentDescription }, contentAlignment = Alignment.Center) {
            Text("\u22ee", color = MaterialTheme.colorScheme.onSurfaceVariant, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
        }
        // Tapping outside or pressing back closes the menu.
        DropdownMenu(expanded, { expanded = false }) {
            // The menu closes before the action runs; an empty list opens an empty menu.
            actions.forEach { action -> DropdownMenuItem(text = { Text(action.label, color = if (action.destructive) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface) }, onClick = { expanded = false; action.onClick() }) }
        }
    }
}
