/*
 * When called, removes the note at the index fixed at construction, then hands notes and prefs to
 * saveNotes.
 */
package com.telrivex.jarvis

import android.content.SharedPreferences
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class MemoryDeleteAction(
    private val notes: SnapshotStateList<String>,
    private val index: Int,
    private val prefs: SharedPreferences,
) : () -> Unit {
    override fun invoke() {
        notes.removeAt(index)
        saveNotes(notes, prefs)
    }
}
