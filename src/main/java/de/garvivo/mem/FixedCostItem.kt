/*
 * Renders one fixed cost of a lazy list as a full-width card with a theme-background container.
 * Its body comes from FixedCostCardContent, which receives the store and three shared state
 * holders: one for payment, one for editing and one for deletion.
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

internal class FixedCostItem(
    private val items: List<FixedCost>,
    private val store: BudgetStore,
    private val fixedCostForPayment: MutableState<FixedCost?>,
    private val fixedCostToEdit: MutableState<FixedCost?>,
    private val fixedCostToDelete: MutableState<FixedCost?>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Looks the cost up by position, so index must lie within items or the lookup throws.
        val cost = items[index]
        Card(
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.background),
            content = {
                FixedCostCardContent(
                    cost,
                    store,
                    fixedCostForPayment,
                    fixedCostToEdit,
                    fixedCostToDelete,
                )
            },
        )
    }
}
