/*
 * Renders one budget entry of a lazy list as a full-width card with a theme-background container,
 * handing its body to BudgetEntryCardContent together with the shared edit and delete state
 * holders.
 */
package de.garvivo.mem

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

internal class BudgetEntryItem(
    private val items: List<BudgetEntry>,
    private val entryToEdit: MutableState<BudgetEntry?>,
    private val entryToDelete: MutableState<BudgetEntry?>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Looks the entry up by position, so index must lie within items or the lookup throws.
        val entry = items[index]
        Card(
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.background),
            content = {
                BudgetEntryCardContent(entry, entryToEdit, entryToDelete)
            },
        )
    }
}
