/*
 * Runs a chained-entry calculator whose whole state is a single CalculatorState, held as Compose
 * state and mirrored to SharedPreferences. Each user action builds a new state and passes it
 * through update, which publishes and saves it; load restores it at construction. The display uses
 * a comma decimal separator, while storedValue keeps BigDecimal plain text with a dot. The
 * replaceDisplay flag means the next digit starts a fresh number and an operator pressed now only
 * swaps the pending one.
 */
package de.garvivo.mem

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.math.BigDecimal
import java.math.MathContext

class CalculatorStore(context: Context) {
    private val preferences = context.getSharedPreferences("lenote_calculator", Context.MODE_PRIVATE)
    /**
     * Loaded from preferences during construction and writable only through update, so every
     * change is saved.
     */
    var state by mutableStateOf(load())
        private set

    /**
     * Parses the display after swapping the comma for a dot; the error text parses to null, so
     * operator and toggleSign then do nothing.
     */
    private fun currentValue(): BigDecimal? = state.display.replace(',', '.').toBigDecimalOrNull()

    fun enter(value: String) {
        val nextDisplay = when {
            // A fresh number starts after an operator, equals or error; a comma typed there
            // becomes "0,".
            state.replaceDisplay || state.display == "Fehler" ->
                if (value == ",") "0," else value
            // A second comma is ignored, e.g. "12,5" stays "12,5".
            value == "," && "," in state.display -> state.display
            value == "," -> "${state.display},"
            // Replaces the lone zero, so typing 7 on "0" gives "7", not "07".
            state.display == "0" -> value
            else -> "${state.display}$value"
        }
        update(state.copy(display = nextDisplay, replaceDisplay = false))
    }

    fun operator(value: String) {
        val current = currentValue() ?: return
        val previous = state.storedValue?.toBigDecimalOrNull()
        // Chains operations: with 5 stored, + pending and 3 typed, pressing × computes 8, shows
        // "8" and sets × pending; pressing ÷ right after only swaps the operator because
        // replaceDisplay is still true.
        val calculated = if (previous == null || state.pendingOperator == null || state.replaceDisplay) {
            current
        } else {
            calculate(previous, current, state.pendingOperator!!)
        } ?: return showError()
        val result = format(calculated)
        // storedValue keeps dot notation so it reparses without the comma swap.
        update(
            state.copy(
                display = result,
                expression = "$result $value",
                storedValue = calculated.toPlainString(),
                pendingOperator = value,
                replaceDisplay = true
            )
        )
    }

    fun equals() {
        // Needs a stored operand, a pending operator and a parseable display; otherwise does
        // nothing.
        val left = state.storedValue?.toBigDecimalOrNull() ?: return
        val operator = state.pendingOperator ?: return
        val right = currentValue() ?: return
        val result = calculate(left, right, operator) ?: return showError()
        // Builds a fresh state without storedValue or operator, so a second equals press returns
        // early; e.g. 7 ÷ 2 shows "3,5" with expression "7 ÷ 2 =".
        update(
            CalculatorState(
                display = format(result),
                expression = "${format(left)} $operator ${format(right)} =",
                replaceDisplay = true
            )
        )
    }

    fun clear() = update(CalculatorState())

    fun toggleSign() {
        val current = currentValue() ?: return
        // Formatting drops trailing zeros and a trailing comma, e.g. "12,50" becomes "-12,5".
        update(state.copy(display = format(-current)))
    }

    fun backspace() {
        if (state.replaceDisplay || state.display == "Fehler") return
        // Also strips a lone minus left behind, so "-5" falls back to "0" instead of "-".
        val next = state.display.dropLast(1).removeSuffix("-").ifBlank { "0" }
        update(state.copy(display = next))
    }

    private fun showError() = update(CalculatorState(display = "Fehler", replaceDisplay = true))

    /**
     * runCatching turns any arithmetic exception into null, the same result as division by zero;
     * an unknown operator yields the right operand. Division uses DECIMAL64 with 16 significant
     * digits, so 1 ÷ 3 gives 0.3333333333333333.
     */
    private fun calculate(left: BigDecimal, right: BigDecimal, operator: String): BigDecimal? = runCatching {
        when (operator) {
            "+" -> left + right
            "−" -> left - right
            "×" -> left * right
            "÷" -> if (right.compareTo(BigDecimal.ZERO) == 0) null else left.divide(right, MathContext.DECIMAL64)
            else -> right
        }
    }.getOrNull()

    /**
     * stripTrailingZeros plus toPlainString avoids exponent output: 100 stays "100" rather than
     * 1E+2, and 2.50 shows as "2,5".
     */
    private fun format(value: BigDecimal): String =
        value.stripTrailingZeros().toPlainString().replace('.', ',')

    /**
     * The Compose state changes at once, while apply writes the preferences asynchronously.
     */
    private fun update(value: CalculatorState) {
        state = value
        preferences.edit()
            .putString("display", value.display)
            .putString("expression", value.expression)
            .putString("storedValue", value.storedValue)
            .putString("operator", value.pendingOperator)
            .putBoolean("replaceDisplay", value.replaceDisplay)
            .apply()
    }

    /**
     * Positional arguments follow the CalculatorState field order; missing keys give the same
     * defaults as a fresh state.
     */
    private fun load() = CalculatorState(
        preferences.getString("display", "0") ?: "0",
        preferences.getString("expression", "") ?: "",
        preferences.getString("storedValue", null),
        preferences.getString("operator", null),
        preferences.getBoolean("replaceDisplay", false)
    )
}
