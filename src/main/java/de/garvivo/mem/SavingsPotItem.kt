/*
 * Renders one savings pot of a lazy list as a full-width card with the default card colors, giving
 * its body the store and the shared deposit-target state.
 */
package de.garvivo.mem

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

internal class SavingsPotItem(
    private val items: List<SavingsPot>,
    private val store: BudgetStore,
    private val savingsPotForDeposit: MutableState<SavingsPot?>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Looks the pot up by position, so an index outside items throws.
        val pot = items[index]
        Card(
            modifier = Modifier.fillMaxWidth(),
            content = {
                SavingsPotCardContent(pot, store, savingsPotForDeposit)
            },
        )
    }
}
