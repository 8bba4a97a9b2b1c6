/*
 * Immutable snapshot of the calculator's display, history line and pending operation, persisted by
 * the store.
 */
package de.garvivo.mem

data class CalculatorState(
    val display: String = "0",
    val expression: String = "",
    val storedValue: String? = null,
    val pendingOperator: String? = null,
    val replaceDisplay: Boolean = false
)
