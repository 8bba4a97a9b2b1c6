/*
 * Renders the money section of a budget list item: a bank row and a cash row, each with a money
 * field and a save button, then an optional status line and a button that opens the transfer
 * dialog. The field text, status message and dialog flag are MutableState objects owned by the
 * caller, so changes made here recompose every reader of those states. Saving parses the text to
 * cents, writes it to the store, clears focus and hides the keyboard.
 */
package de.garvivo.mem

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.dp

/**
 * The class keeps only the references it is given and holds no values of its own across
 * recompositions.
 */
internal class BudgetScreenItemContent(
    private val balanceInput: MutableState<String>,
    private val store: BudgetStore,
    private val focusManager: FocusManager,
    private val keyboardController: SoftwareKeyboardController?,
    private val saveMessage: MutableState<String?>,
    private val cashInput: MutableState<String>,
    private val showTransferDialog: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
            Text("Geldbestände", style = MaterialTheme.typography.titleMedium)

            Text("Bankkonto", color = MaterialTheme.colorScheme.onSurfaceVariant)
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                MoneyField(
                    value = balanceInput.value,
                    onValueChange = { balanceInput.value = it },
                    label = "Betrag",
                    modifier = Modifier.weight(1f)
                )
                // The button is enabled only while the text parses, and the click handler checks
                // for null again before writing, so the store never receives null. Unlike the cash
                // row, a negative balance is accepted.
                Button(
                    onClick = {
                        val cents = parseCents(balanceInput.value)
                        if (cents != null) {
                            store.setBalance(cents)
                        }
                        focusManager.clearFocus()
                        keyboardController?.hide()
                        saveMessage.value = "Kontostand gespeichert"
                    },
                    enabled = parseCents(balanceInput.value) != null
                ) { Text("Kontostand speichern") }
            }

            Spacer(Modifier.height(10.dp))

            Text("Bargeld", color = MaterialTheme.colorScheme.onSurfaceVariant)
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                MoneyField(
                    value = cashInput.value,
                    onValueChange = { cashInput.value = it },
                    label = "Betrag",
                    modifier = Modifier.weight(1f)
                )
                // This follows the same flow as the bank row but writes through setCash. Both rows
                // share one saveMessage state, so the message shows whichever row was saved last.
                Button(
                    onClick = {
                        val cents = parseCents(cashInput.value)
                        if (cents != null) {
                            store.setCash(cents)
                        }
                        focusManager.clearFocus()
                        keyboardController?.hide()
                        saveMessage.value = "Bargeld gespeichert"
                    },
                    // cash must parse and must not be negative
                    enabled = parseCents(cashInput.value).let { it != null && it >= 0L }
                ) { Text("Bargeld speichern") }
            }

            // The message appears once a save sets it. Nothing in this class resets it to null, so
            // it stays visible until other code clears it.
            saveMessage.value?.let {
                Text(it, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall)
            }

            // This button only raises the flag. The dialog is shown by whatever code observes
            // showTransferDialog.
            OutlinedButton(
                onClick = { showTransferDialog.value = true },
                modifier = Modifier.padding(top = 8.dp)
            ) { Text("Bargeld abheben / ins Konto einzahlen") }

    }
}
