/*
 * Fixed cost in cents whose paid flag and remaining amount derive from paidCents.
 */
package de.garvivo.mem

data class FixedCost(
    val id: String,
    val name: String,
    val amountCents: Long,
    val paidCents: Long
) {
    val paid get() = paidCents >= amountCents
    val remainingCents get() = (amountCents - paidCents).coerceAtLeast(0L)
}
