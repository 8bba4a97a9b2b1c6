/*
 * Draws one reminder of a lazy list as a card and connects its callbacks. Edit and delete requests
 * only put the reminder into reminderToEdit or reminderToDelete, so whatever watches that state
 * acts on it. Completion, restore and permanent deletion go straight to the store by reminder id.
 */
package de.garvivo.mem

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp

@Composable
fun LazyItemScope.ReminderItemContent(
    index: Int,
    items: List<Reminder>,
    store: ReminderStore,
    reminderToEdit: MutableState<Reminder?>,
    reminderToDelete: MutableState<Reminder?>,
    filter: MutableState<String>
) {
    val reminder = items[index]
    Column(
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // View flags come from the filter string. For example, "Papierkorb" gives trashView true
        // and also openView true, because only "Morgen" turns openView off.
        ReminderCard(
            reminder = reminder,
            onDoneChange = { done -> store.setCompleted(reminder.id, done) },
            onDailySlotDoneChange = { slot, done -> store.setDailySlotCompleted(reminder.id, slot, done) },
            onEdit = { reminderToEdit.value = reminder },
            onDeleteRequest = { reminderToDelete.value = reminder },
            completedView = filter.value == "Erledigt",
            openView = filter.value != "Morgen",
            trashView = filter.value == "Papierkorb",
            onRestore = { store.restore(reminder.id) },
            onDeletePermanently = { store.deletePermanently(reminder.id) }
        )
    }
}
