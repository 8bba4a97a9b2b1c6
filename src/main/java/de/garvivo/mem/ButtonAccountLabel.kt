package de.garvivo.mem

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Button content that shows the account's label as text.
 */
internal class ButtonAccountLabel(
    private val option: BudgetAccount,
) : @Composable RowScope.() -> Unit {
    @Composable
    override fun RowScope.invoke() {
        Text(text = option.label)
    }
}
