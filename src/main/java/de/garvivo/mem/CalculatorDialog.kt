/*
 * Shows a modal calculator dialog that works on decimal values and evaluates chained binary
 * operations strictly left to right, with no operator precedence. The dialog keeps all its state
 * in four remembered Compose values. Each key press goes through CalculatorRow, which plays a tap
 * haptic and then passes the key label to that row's handler: digits go to enterDigit, operators
 * to chooseOperator and "=" to pressEquals. These helpers parse the comma-decimal display with
 * currentValue, compute with calculate and return new state through callbacks, so they never touch
 * Compose state directly. A failed calculation shows "Fehler", which parsing rejects until a new
 * digit replaces it.
 */
package de.garvivo.mem

import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import java.math.BigDecimal
import java.math.MathContext

@Composable
fun CalculatorDialog(onDismiss: () -> Unit) {
    val view = LocalView.current
    // The visible text is also the source of the right operand. It uses a comma as the decimal
    // separator and holds "Fehler" after a failed calculation.
    var display by remember { mutableStateOf("0") }
    // Left operand waiting for the next number; it is null before the first operator and after
    // "=".
    var storedValue by remember { mutableStateOf<BigDecimal?>(null) }
    // Operator to apply once the right operand has been entered; the value is the key label, such
    // as "÷".
    var pendingOperator by remember { mutableStateOf<String?>(null) }
    // True right after an operator or "=". The next digit then starts a new number, and a second
    // operator only swaps the pending operator instead of calculating again.
    var replaceDisplay by remember { mutableStateOf(false) }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = onDismiss
            ) { Text("Schließen") }
        },
        title = { Text("Rechner") },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = display,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 12.dp),
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.End,
                    maxLines = 2,
                    style = MaterialTheme.typography.headlineLarge
                )

                // In this row only "÷" reaches the else branch.
                CalculatorRow(listOf("AC", "±", "⌫", "÷"), view::performCalculatorHaptic) { key ->
                    when (key) {
                        "AC" -> {
                            // Resetting all four values together also clears an error.
                            display = "0"
                            storedValue = null
                            pendingOperator = null
                            replaceDisplay = false
                        }

                        "±" -> currentValue(display)?.let { display = it.negate().formatted() }
                        "⌫" -> if (!replaceDisplay && display != "Fehler") {
                            // Backspace is ignored on a shown result or error. Removing the last
                            // digit falls back to "0", also when only a minus sign would remain.
                            display = display.dropLast(1).removeSuffix("-").ifBlank { "0" }
                        }

                        else -> chooseOperator(key, display, storedValue, pendingOperator, replaceDisplay) { result, nextStored, nextOperator, nextReplace ->
                            display = result
                            storedValue = nextStored
                            pendingOperator = nextOperator
                            replaceDisplay = nextReplace
                        }
                    }
                }

                // Entering a digit sets replaceDisplay back to false, so the next operator applies
                // the pending operation to the newly typed number.
                CalculatorRow(listOf("7", "8", "9", "×"), view::performCalculatorHaptic) { key ->
                    if (key == "×") {
                        chooseOperator(key, display, storedValue, pendingOperator, replaceDisplay) { result, nextStored, nextOperator, nextReplace ->
                            display = result
                            storedValue = nextStored
                            pendingOperator = nextOperator
                            replaceDisplay = nextReplace
                        }
                    } else {
                        display = enterDigit(display, replaceDisplay, key)
                        replaceDisplay = false
                    }
                }
                CalculatorRow(listOf("4", "5", "6", "−"), view::performCalculatorHaptic) { key ->
                    if (key == "−") {
                        chooseOperator(key, display, storedValue, pendingOperator, replaceDisplay) { result, nextStored, nextOperator, nextReplace ->
                            display = result
                            storedValue = nextStored
                            pendingOperator = nextOperator
                            replaceDisplay = nextReplace
                        }
                    } else {
                        display = enterDigit(display, replaceDisplay, key)
                        replaceDisplay = false
                    }
                }
                CalculatorRow(listOf("1", "2", "3", "+"), view::performCalculatorHaptic) { key ->
                    if (key == "+") {
                        chooseOperator(key, display, storedValue, pendingOperator, replaceDisplay) { result, nextStored, nextOperator, nextReplace ->
                            display = result
                            storedValue = nextStored
                            pendingOperator = nextOperator
                            replaceDisplay = nextReplace
                        }
                    } else {
                        display = enterDigit(display, replaceDisplay, key)
                        replaceDisplay = false
                    }
                }
                CalculatorRow(listOf("0", "00", ",", "="), view::performCalculatorHaptic) { key ->
                    if (key == "=") {
                        // Clearing the stored value and operator makes a second "=" do nothing.
                        // Setting replaceDisplay makes the next digit start fresh, while a
                        // following operator takes the result as its left operand.
                        pressEquals(storedValue, pendingOperator, display) { result, nextStored, nextOperator ->
                            display = result
                            storedValue = nextStored
                            pendingOperator = nextOperator
                            replaceDisplay = true
                        }
                    } else {
                        display = enterDigit(display, replaceDisplay, key)
                        replaceDisplay = false
                    }
                }
            }
        }
    )
}

@Composable
private fun CalculatorRow(
    keys: List<String>,
    onHaptic: () -> Unit,
    onPress: (String) -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        keys.forEach { key ->
            val isOperator = key in listOf("÷", "×", "−", "+", "=")
            // The haptic plays before the handler, so every tap is felt even when the key changes
            // nothing.
            val action = {
                onHaptic()
                onPress(key)
            }
            if (isOperator) {
                Button(
                    onClick = action,
                    modifier = Modifier
                        .weight(1f)
                        .height(52.dp)
                ) { Text(key) }
            } else {
                OutlinedButton(
                    onClick = action,
                    modifier = Modifier
                        .weight(1f)
                        .height(52.dp)
                ) { Text(key) }
            }
        }
    }
}

private fun View.performCalculatorHaptic() {
    performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
}

/**
 * Returns null for "Fehler" or a lone "-". A trailing comma still parses: "3," becomes "3." and
 * then 3.
 */
private fun currentValue(display: String) = display.replace(',', '.').toBigDecimalOrNull()

/**
 * runCatching turns any arithmetic exception into null, as does division by zero. DECIMAL64 rounds
 * a quotient to 16 significant digits: 1 ÷ 3 gives 0.3333333333333333. An unknown operator returns
 * b unchanged.
 */
private fun calculate(a: BigDecimal, b: BigDecimal, op: String): BigDecimal? = runCatching {
    when (op) {
        "+" -> a + b
        "−" -> a - b
        "×" -> a * b
        "÷" -> if (b.compareTo(BigDecimal.ZERO) == 0) null else a.divide(b, MathContext.DECIMAL64)
        else -> b
    }
}.getOrNull()

/**
 * Drops trailing zeros and avoids exponent notation. For example, 2.50 becomes "2,5", and 1E+2
 * becomes "100" rather than "1E+2".
 */
private fun BigDecimal.formatted(): String = stripTrailingZeros().toPlainString().replace('.', ',')

private fun enterDigit(display: String, replace: Boolean, key: String): String {
    // After a result or an error, typing starts a new number; a comma alone starts it as "0,".
    if (replace || display == "Fehler") return if (key == ",") "0," else key
    // A second comma is ignored, and a lone "0" is replaced by the digit, so pressing 5 on "0"
    // gives "5".
    return when (key) {
        "," -> if (display.contains(',')) display else display + key
        else -> if (display == "0") key else display + key
    }
}

// Resolves any pending operation, then keeps the result as left operand for the chosen operator.
private fun chooseOperator(
    key: String,
    display: String,
    stored: BigDecimal?,
    operator: String?,
    replace: Boolean,
    set: (String, BigDecimal?, String?, Boolean) -> Unit
) {
    // If the display cannot be parsed, such as "Fehler", the operator press is ignored until a
    // digit is typed.
    val current = currentValue(display) ?: return
    // Trace for 3 + 4 ×: "+" stores 3 because nothing is pending. Typing 4 clears the replace
    // flag. "×" then computes 3 + 4 = 7, shows "7" and stores 7 with "×" pending.
    val result = if (stored != null && operator != null && !replace) calculate(stored, current, operator) else current
    // An error drops the stored value and operator but leaves the replace flag as it was.
    if (result == null) {
        set("Fehler", null, null, replace)
    } else {
        set(result.formatted(), result, key, true)
    }
}

private fun pressEquals(
    stored: BigDecimal?,
    operator: String?,
    display: String,
    commit: (String, BigDecimal?, String?) -> Unit
) {
    // Without a stored operand and operator, "=" does nothing.
    val left = stored ?: return
    val op = operator ?: return
    val right = currentValue(display) ?: return
    // Because the replace flag is not checked here, "5 + =" uses the shown 5 as the right operand
    // and gives 10. Dividing by zero shows "Fehler" and clears the pending state.
    val result = calculate(left, right, op) ?: return commit("Fehler", null, null)
    commit(result.formatted(), null, null)
}
