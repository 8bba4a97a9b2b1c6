/*
 * Renders a calculator screen: a title, a readout pinned to the bottom of the free space, and a
 * keypad of five rows with four keys each. The readout shows the expression from store.state above
 * its display value. Each key press plays a haptic tap and then calls one store method, chosen by
 * the key's label. This screen only reads state and forwards presses; the store holds all
 * calculator logic.
 */
package de.garvivo.mem

import android.view.HapticFeedbackConstants
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

@Composable
fun CalculatorScreen(store: CalculatorStore, padding: PaddingValues) {
    val view = LocalView.current
    // state is read once per composition, so both readout lines in a frame come from the same
    // snapshot.
    val state = store.state
    Column(
        Modifier.fillMaxSize().padding(padding).padding(horizontal = 20.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            "Taschenrechner",
            style = MaterialTheme.typography.headlineMedium,
        )
        // weight(1f) gives this box all the height left after the title and the keypad. Aligning
        // it to BottomEnd keeps the readout right-aligned, directly above the keys.
        Box(Modifier.fillMaxWidth().weight(1f).padding(vertical = 20.dp), contentAlignment = Alignment.BottomEnd) {
            Column(horizontalAlignment = Alignment.End) {
                // ifBlank also counts an expression made only of whitespace as empty, so the
                // placeholder shows in that case too.
                Text(state.expression.ifBlank { "Deine Rechnung bleibt gespeichert" }, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyLarge)
                // Long numbers wrap onto a second line; anything past two lines is cut off rather
                // than shrunk.
                Text(state.display, Modifier.fillMaxWidth(), fontWeight = FontWeight.Light, textAlign = TextAlign.End, maxLines = 2, style = MaterialTheme.typography.displayMedium)
            }
        }
        // Each inner list becomes one Row, in order from top to bottom. With four keys per row,
        // every button gets a quarter of the row width through weight(1f).
        val keys = listOf(listOf("AC", "±", "⌫", "÷"), listOf("7", "8", "9", "×"), listOf("4", "5", "6", "−"), listOf("1", "2", "3", "+"), listOf("0", "00", ",", "="))
        keys.forEach { row ->
            Row(Modifier.fillMaxWidth().padding(vertical = 5.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                row.forEach { key ->
                    val isOperator = key in setOf("÷", "×", "−", "+", "=")
                    // Keying remember on view, key and store reuses the same lambda across
                    // recompositions and rebuilds it only when one of those changes.
                    val onClick = remember(view, key, store) {
                        {
                            view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                            // Labels are matched verbatim, so the ones in keys, isOperator and these
                            // branches must stay in step; any label not listed here, such as
                            // digits, "00" and ",", falls through to store.enter.
                            when (key) {
                                "÷", "×", "−", "+" -> store.operator(key)
                                "=" -> store.equals()
                                "AC" -> store.clear()
                                "±" -> store.toggleSign()
                                "⌫" -> store.backspace()
                                else -> store.enter(key)
                            }
                        }
                    }
                    // Operator keys use the theme's primary colour, and all other keys use one
                    // fixed colour. Zero content padding leaves the whole 66dp circle for the
                    // label.
                    Button(
                        onClick = onClick,
                        modifier = Modifier.weight(1f).height(66.dp),
                        shape = CircleShape,
                        colors = ButtonDefaults.buttonColors(if (isOperator) MaterialTheme.colorScheme.primary else Color(0xFF15171D), contentColor = Color.White),
                        contentPadding = PaddingValues(0.dp),
                    ) { Text(key, style = MaterialTheme.typography.titleLarge) }
                }
            }
        }
    }
}
