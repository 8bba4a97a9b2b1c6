/*
 * Shows a placeholder text in a lazy list whose wording depends on the active filter.
 */
package de.garvivo.mem

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun LazyItemScope.EmptyListItem(filter: MutableState<String>) {
        // Only the exact value "Kalender" selects the per-day text; every other filter gets the
        // generic hint.
        val message = if (filter.value == "Kalender") {
                "Keine Erinnerung an diesem Tag."
        } else {
                "Noch keine Erinnerung eingetragen. Tippe auf +, um zu beginnen."
        }
        Text(message)
}
