/*
 * Draws one row of a lazy list of saved name/value pairs, read from items by position. The reveal
 * set, the copied index, the add-error text and the keys list are shared MutableState objects
 * passed in. Taps in a row write to that shared state, and Compose redraws any row that reads it.
 * Delete clears the position-keyed state because removing a pair shifts the indices of the rows
 * after it.
 */
package com.telrivex.jarvis

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Renders one saved key row: the key's name, a masked-or-revealed value line,
 * and three actions (Show/Hide toggle, Copy, Delete).
 */
internal class ApiKeysItemContent(
    private val items: List<Pair<String, String>>,
    private val revealed: MutableState<Set<Int>>,
    private val clipboard: ClipboardManager,
    private val store: ApiKeyStore,
    private val copiedIdx: MutableState<Int>,
    private val keys: SnapshotStateList<Pair<String, String>>,
    private val addError: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, idx: Int) {
        // Reads the pair by position, so idx must fall inside items' range or the lookup throws.
        val (name, value) = items[idx]
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 3.dp)
                .border(1.dp, neonPurple.copy(alpha = 0.7f), RoundedCornerShape(10.dp))
                .background(
                    Color(0xFF0B1226),
                    RoundedCornerShape(10.dp)
                )
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                name,
                color = textMain,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1
            )
            // The mask has a fixed length, so a hidden value's length is not shown.
            Text(
                if (idx in revealed.value) value else "••••••••••••",
                color = textDim,
                fontSize = 12.sp,
                maxLines = 2
            )
            Row(
                Modifier.padding(top = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.Top
            ) {
                Text(
                    if (idx in revealed.value) "Hide" else "Show",
                    modifier = Modifier.clickable {
                        // Set plus and minus build a new set, and assigning it makes Compose see
                        // the change. For example, with {0, 2}, tapping row 2 gives {0}.
                        revealed.value =
                            if (idx in revealed.value) revealed.value - idx else revealed.value + idx
                    },
                    color = neonCyan,
                    fontSize = 12.sp
                )
                Text(
                    if (copiedIdx.value == idx) "Copy ho gaya!" else "Copy",
                    modifier = Modifier.clickable {
                        clipboard.setText(AnnotatedString(value))
                        // A single Int holds the copied row, so only one row shows the copied
                        // label at a time. The value -1 means no row.
                        copiedIdx.value = idx
                    },
                    color = neonCyan,
                    fontSize = 12.sp
                )
                Text(
                    "Delete",
                    modifier = Modifier.clickable {
                        store.remove(name)
                        // Removes the first element equal to this name/value pair.
                        keys.remove(name to value)
                        // Both states are keyed by position. Deleting row 1 moves old row 2 to
                        // index 1, where it would otherwise take on row 1's reveal or copied
                        // state.
                        revealed.value = emptySet()
                        copiedIdx.value = -1
                        addError.value = ""
                    },
                    color = textDim,
                    fontSize = 12.sp
                )
            }
        }
    }
}
