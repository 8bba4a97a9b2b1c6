/*
 * Shows the selected date as a bold medium title in a lazy list item, reading the shared state
 * again on each recomposition.
 */
package de.garvivo.mem

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

@Composable
fun LazyItemScope.DateTitleItem(selectedDate: MutableState<LocalDate>) {
        val selected = selectedDate.value
        // The German locale gives full German weekday and month names, and the day is always
        // padded to two digits.
        Text(
                text = selected.format(DateTimeFormatter.ofPattern("EEEE, dd. MMMM yyyy", Locale.GERMANY)),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold
        )
}
