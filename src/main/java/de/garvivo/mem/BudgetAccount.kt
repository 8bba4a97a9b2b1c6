/*
 * Two account kinds, each carrying a display label.
 */
package de.garvivo.mem

enum class BudgetAccount(val label: String) {
    BANK("Konto"),
    CASH("Bargeld"),
}
