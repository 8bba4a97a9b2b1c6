/*
 * Two allocation modes; being private, the enum is visible only inside this file.
 */
package de.garvivo.mem

private enum class IncomeAllocationMode {
    SINGLE_WEEK,
    ALL_REMAINING_WEEKS,
}
