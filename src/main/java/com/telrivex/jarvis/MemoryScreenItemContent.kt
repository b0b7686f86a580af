/*
 * Renders one memory row: the note at index in items sits inside a rounded, bordered card, with a
 * Delete label at its right that removes that index from notes and saves through prefs.
 */
package com.telrivex.jarvis

import android.content.SharedPreferences
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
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

internal class MemoryScreenItemContent(
    private val items: List<String>,
    private val prefs: SharedPreferences,
    private val notes: SnapshotStateList<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val s = items[index]
        // Keyed on prefs and index, so the same action is reused across recompositions until
        // either changes; notes is captured but is not a key.
        val onDelete = remember(prefs, index) { MemoryDeleteAction(notes, index, prefs) }
        // The outer 3dp vertical padding spaces rows apart, border and background share the 10dp
        // shape, and the later padding insets the content inside the card.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 3.dp)
                .border(1.dp, neonPurple.copy(alpha = 0.7f), RoundedCornerShape(10.dp))
                .background(Color(0xFF0B1226), RoundedCornerShape(10.dp))
                .padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the note all width left over after the Delete label is measured,
            // and text beyond four lines is cut off.
            Text(
                text = s,
                color = textMain,
                fontSize = 14.sp,
                maxLines = 4,
                modifier = Modifier.weight(1f),
            )
            // clickable comes before padding, so the 4dp around the label is also tappable.
            Text(
                text = "Delete",
                color = textDim,
                fontSize = 12.sp,
                modifier = Modifier
                    .clickable(onClick = onDelete)
                    .padding(4.dp),
            )
        }
    }
}
