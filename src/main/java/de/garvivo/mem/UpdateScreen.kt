package de.garvivo.mem

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.garvivo.mem.ui.CosmicContent
import de.garvivo.mem.ui.CosmicGlassCard
import de.garvivo.mem.ui.CosmicMetadataChip

/**
 * Shows one UpdateUiState: title, status text, the version when known, a progress bar while
 * progress is set, and the button that action names (none while working).
 */
@Composable
internal fun UpdateScreen(state: UpdateUiState, onRetry: () -> Unit, onClose: () -> Unit) {
    // No Scaffold here, so the screen sets the text colour for the dark glass card itself.
    CosmicContent {
        CompositionLocalProvider(LocalContentColor provides MaterialTheme.colorScheme.onSurface) {
            Column(
                modifier = Modifier.fillMaxSize().padding(24.dp),
                verticalArrangement = Arrangement.Center,
            ) {
                CosmicGlassCard(modifier = Modifier.fillMaxWidth()) {
                    Text(state.title, style = MaterialTheme.typography.headlineSmall)
                    Text(state.message, modifier = Modifier.padding(top = 12.dp), style = MaterialTheme.typography.bodyLarge)
                    state.version?.let { CosmicMetadataChip("Version $it", modifier = Modifier.padding(top = 12.dp)) }
                    state.progress?.let { progress ->
                        LinearProgressIndicator(
                            progress = { progress / 100f },
                            modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
                        )
                        Text("$progress %", modifier = Modifier.padding(top = 4.dp), style = MaterialTheme.typography.labelMedium)
                    }
                    when (state.action) {
                        UpdateAction.RETRY -> Button(onClick = onRetry, modifier = Modifier.padding(top = 20.dp)) { Text("Erneut versuchen") }
                        UpdateAction.CLOSE -> Button(onClick = onClose, modifier = Modifier.padding(top = 20.dp)) { Text("Schließen") }
                        UpdateAction.NONE -> Unit
                    }
                }
            }
        }
    }
}
