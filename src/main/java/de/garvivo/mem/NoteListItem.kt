/*
 * Renders one note of a lazy list as a full-width card, passing the note, the store and the
 * caller's shared state holders on to NoteCardContent.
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

/**
 * The MutableState holders belong to the caller, so changes made through them are seen wherever
 * the same holders are read.
 */
class NoteListItem(private val items: List<Note>, private val store: NoteStore, private val showTrash: MutableState<Boolean>, private val noteToEdit: MutableState<Note?>, private val noteToDelete: MutableState<Note?>) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the lookup throws.
        val note = items[index]
        Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.background
                )
        ) {
            NoteCardContent(note, store, showTrash, noteToEdit, noteToDelete)
        }
    }
}
