/*
 * Draws one task row from a label and done pair: a clickable toggle box, the label, and a Delete
 * link, all dimmer once the task is done. The click handlers are objects built from the shared
 * tasks list, the row index and the preferences. They are remembered, so a new one is made only
 * when their keys change.
 */
package com.telrivex.jarvis

import android.content.SharedPreferences
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Row shown for each task in the tasks list.
@Composable
internal fun LazyItemScope.TasksItemContent(
    items: List<Pair<String, Boolean>>,
    index: Int,
    prefs: SharedPreferences,
    tasks: SnapshotStateList<Pair<String, Boolean>>,
) {
    val (label, done) = items[index]
    // Border and background come before the inner padding, so the 12dp by 8dp gap sits inside the
    // rounded outline, while the outer 3dp vertical padding spaces the rows apart.
    val modifier = Modifier.fillMaxWidth().padding(horizontal = 0.dp, vertical = 3.dp).border(1.dp, if (done) textDim else neonPurple.copy(alpha = 0.7f), RoundedCornerShape(10.dp)).background(Color(0xFF0B1226), RoundedCornerShape(10.dp)).padding(horizontal = 12.dp, vertical = 8.dp)
    Row(modifier, Arrangement.Start, Alignment.CenterVertically) {
        // Toggle box
        val togBox = when (done) {
            true -> "[x]"
            false -> "[ ]"
        }
        // The current done flag is a key, so after a toggle the next recomposition builds a
        // handler that holds the new state.
        val onToggle = remember(index, label, done, prefs) { TaskToggleAction(tasks, index, label, done, prefs) }
        Text(togBox, Modifier.clickable(onClick = onToggle).padding(4.dp), color = if (done) textDim else neonCyan, fontSize = 13.sp)
        Spacer(Modifier.width(8.dp))
        // Weight 1 lets the label take the remaining width, which pushes Delete to the end of the
        // row.
        Text(label, modifier = Modifier.weight(1f), color = if (done) textDim else textMain, fontSize = 14.sp, maxLines = 3)
        // Delete
        val onDelete = remember(index, prefs) { TaskRemoveAction(tasks, index, prefs) }
        Text("Delete", Modifier.clickable(onClick = onDelete).padding(4.dp), color = textDim, fontSize = 12.sp)
    }
}
