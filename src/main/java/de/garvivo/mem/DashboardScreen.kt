/*
 * Builds the Compose home screen that gathers today's items from several stores into one scrolling
 * list. DashboardScreen reads reminders, notes, shopping items and budget state and filters them
 * into one list per section. It then walks the sections held by TodaySettingsStore in their stored
 * order and shows only the enabled ones, each as a label followed by its rows or an empty message.
 * Most rows only call back to open the matching screen, but the note checkbox and the shopping row
 * write changes back to their stores. Times and dates use the system zone and German formats.
 */
package de.garvivo.mem

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.text.NumberFormat
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * 24-hour hours and minutes, so a trigger at quarter past two in the afternoon shows as 14:15.
 */
private val dashboardTimeFormatter = DateTimeFormatter.ofPattern("HH:mm", Locale.GERMANY)
/**
 * The pattern holds a newline, so the header shows the full German weekday on one line and the
 * two-digit day, full month name and four-digit year below it.
 */
private val dashboardDateFormatter = DateTimeFormatter.ofPattern("EEEE\ndd. MMMM yyyy", Locale.GERMANY)

@Composable
fun DashboardScreen(
    reminderStore: ReminderStore,
    noteStore: NoteStore,
    budgetStore: BudgetStore,
    padding: PaddingValues,
    onOpenReminders: () -> Unit,
    onOpenNotes: () -> Unit,
    onOpenBudget: () -> Unit
) {
    val context = LocalContext.current
    // remember keyed on context keeps the same store instances across recompositions and builds
    // new ones only when the context changes.
    val todaySettingsStore = remember(context) { TodaySettingsStore(context) }
    val shoppingStore = remember(context) { ShoppingStore(context) }
    // Zone and date are read once per composition and passed to the filter, the sort and
    // TimelineRow, so all three agree on what today is.
    val zone = ZoneId.systemDefault()
    val today = LocalDate.now(zone)
    // Open reminders with the first or second trigger falling on today
    val todayReminders = reminderStore.reminders
        .filter { reminder ->
            reminder.deletedAtMillis == null && !reminder.completed &&
                listOfNotNull(reminder.triggerAtMillis, reminder.secondTriggerAtMillis).any { millis ->
                    Instant.ofEpochMilli(millis).atZone(zone).toLocalDate() == today
                }
        }
        .sortedBy { reminder -> todayTriggerMillis(reminder, zone, today) }
    // A note that is both important and pinned passes both filters and appears in the Notes and
    // Pinned sections at once.
    val importantNotes = noteStore.notes.filter { it.deletedAtMillis == null && it.important && !it.completed }
    val pinnedNotes = noteStore.notes.filter { it.deletedAtMillis == null && it.pinned && !it.completed }
    // Unpurchased items keep the order the store gives them, and that order decides which six are
    // shown.
    val openShoppingItems = shoppingStore.items.filterNot { it.purchased }

    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(padding),
        contentPadding = PaddingValues(horizontal = 20.dp, vertical = 12.dp)
    ) {
        // The date header is always the first item, whatever the section settings say.
        item {
            DashboardHeader(
                onAddReminder = onOpenReminders,
                today = today
            )
        }
        // Each entry pairs a section with an enabled flag; disabled pairs are dropped, and list
        // order sets display order.
        todaySettingsStore.sections.filter { it.second }.forEach { (section, _) ->
            when (section) {
                TodaySection.REMINDERS -> {
                    item { RemindersHeader() }
                    if (todayReminders.isEmpty()) {
                        item { EmptyRemindersMessage(onOpenReminders) }
                    } else {
                        // Prefixing keys with the section name keeps LazyColumn keys unique, since
                        // the same note id can appear under both "note-" and "pinned-".
                        items(todayReminders, key = { "plan-${it.id}" }) { reminder ->
                            TimelineRow(reminder, zone, today, onOpenReminders)
                        }
                    }
                }
                TodaySection.NOTES -> {
                    item { NotesHeader() }
                    if (importantNotes.isEmpty()) {
                        item { EmptyNotesMessage(onOpenNotes) }
                    } else {
                        items(importantNotes, key = { "note-${it.id}" }) { note ->
                            NoteRow(note, noteStore, onOpenNotes)
                        }
                    }
                }
                TodaySection.SHOPPING -> {
                    item { ShoppingHeader() }
                    if (openShoppingItems.isEmpty()) {
                        item { EmptyShoppingMessage(onOpenNotes) }
                    } else {
                        // Only the first six open items become rows; with nine open items, six
                        // rows are followed by a "+ 3 weitere" line.
                        items(openShoppingItems.take(6), key = { "shopping-${it.id}" }) { item ->
                            ShoppingRow(shoppingStore, item)
                        }
                    }
                    // This threshold matches take(6), so the count shown by ShoppingMoreRow is
                    // always at least one.
                    if (openShoppingItems.size > 6) {
                        item { ShoppingMoreRow(openShoppingItems, onOpenNotes) }
                    }
                }
                TodaySection.PINNED_NOTES -> {
                    item { PinnedNotesHeader() }
                    if (pinnedNotes.isEmpty()) {
                        item { EmptyPinnedNotesMessage(onOpenNotes) }
                    } else {
                        // At most four pinned notes are shown, with no line counting the rest.
                        items(pinnedNotes.take(4), key = { "pinned-${it.id}" }) { note ->
                            PinnedNoteRow(note, onOpenNotes)
                        }
                    }
                }
                TodaySection.SAVINGS_POTS -> {
                    item { SavingsHeader() }
                    if (budgetStore.state.savingsPots.isEmpty()) {
                        item { EmptySavingsMessage(onOpenBudget) }
                    } else {
                        // At most four savings pots are shown, in store order.
                        items(budgetStore.state.savingsPots.take(4), key = { "dashboard-pot-${it.id}" }) { pot ->
                            SavingsPotRow(pot, onOpenBudget)
                        }
                    }
                }
                TodaySection.BUDGET -> {
                    // The budget section is a single item that draws its own label inside
                    // BudgetSummary, unlike the other sections.
                    item { BudgetSummary(budgetStore, onOpenBudget) }
                }
            }
        }
    }
}

@Composable
private fun TimelineRow(reminder: Reminder, zone: ZoneId, today: LocalDate, onClick: () -> Unit) {
    // The shown time is the trigger that falls today, so a reminder first due yesterday at 22:00
    // and again today at 08:30 shows 08:30.
    val time = Instant.ofEpochMilli(todayTriggerMillis(reminder, zone, today)).atZone(zone).toLocalTime()
        .format(dashboardTimeFormatter)
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 9.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // The fixed width lines up every title in one column, whatever the time text measures.
        Text(time, modifier = Modifier.width(62.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
        // A small 7 dp dot, nudged down 7 dp so it sits next to the title's first line.
        Box(
            modifier = Modifier
                .padding(top = 7.dp, end = 14.dp)
                .width(7.dp)
                .height(7.dp)
                .background(MaterialTheme.colorScheme.primary, CircleShape)
        )
        Column {
            Text(reminder.title, fontWeight = FontWeight.Medium)
            // The details line is left out when details are blank, so the row stays a single line.
            if (reminder.details.isNotBlank()) {
                Text(reminder.details, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/** The time of a reminder from today's list that falls on today, the first one when both do. */
private fun todayTriggerMillis(reminder: Reminder, zone: ZoneId, today: LocalDate): Long =
    listOfNotNull(reminder.triggerAtMillis, reminder.secondTriggerAtMillis)
        .first { Instant.ofEpochMilli(it).atZone(zone).toLocalDate() == today }

@Composable
private fun SectionLabel(text: String) {
    // The 18 dp top padding is what visually separates one section from the one above it.
    Text(
        text,
        modifier = Modifier.padding(top = 18.dp, bottom = 5.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelSmall
    )
}

@Composable
fun RoundPlus(onClick: () -> Unit) {
    // A 44 dp filled circle with a white plus sign, clickable over its whole area.
    Box(
        modifier = Modifier
            .width(44.dp)
            .height(44.dp)
            .background(MaterialTheme.colorScheme.primary, CircleShape)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Text("+", color = Color.White, fontWeight = FontWeight.Light, style = MaterialTheme.typography.headlineSmall)
    }
}

/**
 * Cents become euros by dividing by 100.0 and are formatted as German currency, so 123456 gives
 * "1.234,56 €".
 */
private fun formatDashboardMoney(cents: Long): String = NumberFormat.getCurrencyInstance(Locale.GERMANY).format(cents / 100.0)

@Composable
private fun DashboardHeader(onAddReminder: () -> Unit, today: LocalDate) {
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        // The weight lets the date take all the remaining width, which pushes the plus button to
        // the right edge.
        Text(today.format(dashboardDateFormatter), modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
        RoundPlus(onAddReminder)
    }
}

/**
 * Header texts come from TodaySection labels, so they match the names used for the section
 * settings.
 */
@Composable private fun RemindersHeader() = SectionLabel(TodaySection.REMINDERS.label)
@Composable private fun NotesHeader() = SectionLabel(TodaySection.NOTES.label)
@Composable private fun ShoppingHeader() = SectionLabel(TodaySection.SHOPPING.label)
@Composable private fun PinnedNotesHeader() = SectionLabel(TodaySection.PINNED_NOTES.label)
@Composable private fun SavingsHeader() = SectionLabel(TodaySection.SAVINGS_POTS.label)

/**
 * Empty messages stay clickable, so tapping one opens the screen where items of that kind are
 * added.
 */
@Composable private fun EmptyRemindersMessage(onClick: () -> Unit) = DashboardMessage("Heute steht nichts an.", onClick)
@Composable private fun EmptyNotesMessage(onClick: () -> Unit) = DashboardMessage("Keine wichtigen Notizen offen.", onClick)
@Composable private fun EmptyShoppingMessage(onClick: () -> Unit) = DashboardMessage("Die Einkaufsliste ist leer.", onClick)
@Composable private fun EmptyPinnedNotesMessage(onClick: () -> Unit) = DashboardMessage("Keine Notiz angeheftet.", onClick)
@Composable private fun EmptySavingsMessage(onClick: () -> Unit) = DashboardMessage("Noch kein Spartopf angelegt.", onClick)

@Composable
private fun DashboardMessage(text: String, onClick: () -> Unit) {
    // Shared by the empty states and the shopping "more" line, so both look the same and open a
    // screen on tap.
    Text(
        text,
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 9.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium
    )
}

@Composable
private fun NoteRow(note: Note, noteStore: NoteStore, onOpenNotes: () -> Unit) {
    // Tapping the row opens the notes screen, while the checkbox handles its own tap. The checkbox
    // is always drawn unticked because only uncompleted notes reach this row, and a ticked note
    // drops out of importantNotes when the list is next built.
    Row(modifier = Modifier.fillMaxWidth().clickable(onClick = onOpenNotes), verticalAlignment = Alignment.CenterVertically) {
        // Ticking marks the note done, which also removes its ongoing notification.
        Checkbox(checked = false, onCheckedChange = { noteStore.setCompleted(note.id, true) })
        Column(modifier = Modifier.weight(1f)) {
            // A blank title falls back to the text. The condition below then skips the second
            // line, so text "Milch" with no title shows once and not twice.
            Text(note.title.ifBlank { note.text }, fontWeight = FontWeight.Medium)
            if (note.title.isNotBlank() && note.text.isNotBlank()) {
                Text(note.text, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

@Composable
private fun ShoppingRow(shoppingStore: ShoppingStore, item: ShoppingItem) {
    Row(
        modifier = Modifier.fillMaxWidth().toggleable(value = item.purchased, onValueChange = { shoppingStore.setPurchased(item.id, it) }),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Checkbox(checked = item.purchased, onCheckedChange = null, modifier = Modifier.padding(12.dp))
        Text(item.text)
    }
}

@Composable
private fun ShoppingMoreRow(openItems: List<ShoppingItem>, onOpenNotes: () -> Unit) =
    DashboardMessage("+ ${openItems.size - 6} weitere", onOpenNotes)

@Composable
private fun PinnedNoteRow(note: Note, onOpenNotes: () -> Unit) {
    // Uses the same title-or-text fallback as NoteRow, but has no checkbox, so tapping only opens
    // the notes screen.
    Column(modifier = Modifier.fillMaxWidth().clickable(onClick = onOpenNotes).padding(vertical = 9.dp)) {
        Text(note.title.ifBlank { note.text }, fontWeight = FontWeight.Medium)
        if (note.title.isNotBlank() && note.text.isNotBlank()) {
            Text(note.text, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
    }
}

@Composable
private fun SavingsPotRow(pot: SavingsPot, onOpenBudget: () -> Unit) {
    Row(modifier = Modifier.fillMaxWidth().clickable(onClick = onOpenBudget).padding(vertical = 9.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(pot.name, modifier = Modifier.weight(1f), fontWeight = FontWeight.Medium)
        // Saved and target amounts side by side, so 5000 and 20000 cents read "50,00 € von 200,00
        // €".
        Text("${formatDashboardMoney(pot.savedCents)} von ${formatDashboardMoney(pot.targetCents)}", color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

@Composable
private fun BudgetSummary(budgetStore: BudgetStore, onOpenBudget: () -> Unit) {
    Column(modifier = Modifier.fillMaxWidth().clickable(onClick = onOpenBudget)) {
        SectionLabel(TodaySection.BUDGET.label)
        // The large figure is availableBankAfterReserves in currency format, and a negative value
        // keeps its minus sign.
        Text(formatDashboardMoney(budgetStore.availableBankAfterReserves), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
        // The weekly line appears only once a weekly budget is configured.
        budgetStore.weeklyBudgetStatus?.let { status ->
            Text("Wochenbudget: noch ${formatDashboardMoney(status.remainingCents)}", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
