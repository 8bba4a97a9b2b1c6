/*
 * Renders a budget account's label as plain text inside a row scope, such as a button's content.
 */
package de.garvivo.mem

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class ButtonAccountLabel(
    private val option: BudgetAccount,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(text = option.label)
    }
}
