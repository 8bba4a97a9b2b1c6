/*
 * Shows the dialog's save button, which passes the trimmed description, the amount in cents, the
 * income flag, the account and the date to the callback.
 */
package de.garvivo.mem

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import java.time.LocalDate

internal class EntryDialogConfirmButton(
    private val onConfirm: (String, Long, Boolean, BudgetAccount, LocalDate) -> Unit,
    private val description: MutableState<String>,
    private val cents: Long?,
    private val isIncome: MutableState<Boolean>,
    private val account: MutableState<BudgetAccount>,
    private val date: MutableState<LocalDate>,
) {
    @Composable
    operator fun invoke() {
        // Enabled only with a non-blank description and a positive amount; for example, cents of 0
        // or null leaves the button disabled.
        val confirmEnabled = description.value.isNotBlank() && 
            cents != null && cents > 0
        TextButton(
            onClick = {
                onConfirm(description.value.trim(), requireNotNull(cents), isIncome.value, account.value, date.value)
            },
            enabled = confirmEnabled,
            content = { Text("Speichern") },
        )
    }
}
