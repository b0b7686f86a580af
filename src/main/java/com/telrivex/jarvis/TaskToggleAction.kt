/*
 * Toggles one task's done flag, then hands tasks and prefs to saveTasks.
 */
package com.telrivex.jarvis

import android.content.SharedPreferences
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class TaskToggleAction(
    private val tasks: SnapshotStateList<Pair<String, Boolean>>,
    private val index: Int,
    private val label: String,
    private val done: Boolean,
    private val prefs: SharedPreferences,
) : () -> Unit {
    override fun invoke() {
        // Built from captured values: done = true writes (label, false), whatever the entry holds
        // now.
        tasks[index] = label to !done
        saveTasks(tasks, prefs)
    }
}
