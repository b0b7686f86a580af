/*
 * When called, removes the task at the index fixed at construction, then hands tasks and prefs to
 * saveTasks.
 */
package com.telrivex.jarvis

import android.content.SharedPreferences
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class TaskRemoveAction(
    private val tasks: SnapshotStateList<Pair<String, Boolean>>,
    private val index: Int,
    private val prefs: SharedPreferences,
) : () -> Unit {
    override fun invoke() {
        tasks.removeAt(index)
        saveTasks(tasks, prefs)
    }
}
