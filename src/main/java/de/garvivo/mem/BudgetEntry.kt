/*
 * One dated income or expense in whole cents, booked to the bank account by default.
 */
package de.garvivo.mem

data class BudgetEntry(
    val id: String,
    val description: String,
    val amountCents: Long,
    val isIncome: Boolean,
    val epochDay: Long,
    val account: BudgetAccount = BudgetAccount.BANK
)
