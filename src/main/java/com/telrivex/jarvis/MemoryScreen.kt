/*
 * Shows an editable list of text notes kept on the device. Notes come from the seed list when one
 * is passed, otherwise from a JSON array stored in shared preferences. Each save trims the typed
 * text, appends it to the observable list and rewrites the whole array under one key. Every row
 * passes that same list, its index and the preferences to a delete action.
 */
package com.telrivex.jarvis

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONArray

/*
 * ============================================================
 *  1) MEMORY / MAIN NOTES - "Jo yaad rakhna hai wo likho, save hoke wapas aa jayega"
 * ============================================================
 */

@Composable
fun MemoryScreen(onBack: () -> Unit, seed: List<String>? = null) {
    val ctx = LocalContext.current
    val prefs = remember { ctx.getSharedPreferences("jarvis2", Context.MODE_PRIVATE) }
    // remember keeps the list across recompositions, so loading runs only on first composition; a
    // non-null seed wins over stored notes and is not written back until the next save.
    val notes = remember { mutableStateListOf<String>().apply { addAll(seed ?: loadNotes(prefs)) } }
    var input by remember { mutableStateOf("") }

    Column(
        Modifier
            .fillMaxSize()
            .background(appGradient)
            .imePadding()
    ) {
        FeatureHeader("Memory", "Jo yaad rakhna hai likho - phone par saved rahega.", onBack)

        // Add field
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            FeatureField(
                value = input,
                onChange = { input = it },
                placeholder = "Yaad rakhne wali baat...",
                modifier = Modifier.weight(1f)
            )
            Spacer(Modifier.width(8.dp))
            FeatureButton("Save") {
                val t = input.trim()
                // Blank or whitespace-only input is ignored and the field keeps its text; "  milk
                // " is stored as "milk".
                if (t.isNotEmpty()) {
                    notes.add(t)
                    input = ""
                    // Runs after the add so the written array already contains the new note.
                    saveNotes(notes, prefs)
                }
            }
        }

        // The hint sits above the LazyColumn, which is still laid out but has no items.
        if (notes.isEmpty()) {
            Text(
                "Kuch saved nahi hai. Upar se likho.",
                Modifier.padding(14.dp),
                color = textDim,
                fontSize = 13.sp
            )
        }
        LazyColumn(Modifier.fillMaxSize().padding(horizontal = 14.dp)) {
            // Items have no key, so idx is the note's position in the list at the time the row is
            // composed.
            itemsIndexed(notes) { idx, note ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(vertical = 6.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .background(panel)
                        .padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        note,
                        Modifier.weight(1f),
                        color = textHi,
                        fontSize = 14.sp
                    )
                    FeatureChip("Hata", false, MemoryDeleteAction(notes, idx, prefs))
                }
            }
        }
    }
}

private fun loadNotes(prefs: SharedPreferences): List<String> {
    val out = mutableListOf<String>()
    try {
        // A missing key falls back to "[]" and yields an empty list; the elvis covers a null
        // result from getString.
        val arr = JSONArray(prefs.getString("memory_notes", "[]") ?: "[]")
        for (i in 0 until arr.length()) {
            out.add(arr.getString(i))
        }
    } catch (e: Exception) {
        // keep whatever was read before the stored notes failed to parse
    }
    // If parsing fails partway, only the entries read before the failure are returned, and a
    // malformed string gives an empty list.
    return out
}

internal fun saveNotes(notes: SnapshotStateList<String>, prefs: SharedPreferences) {
    val arr = JSONArray()
    for (n in notes) {
        arr.put(n)
    }
    // Replaces the previous value with the full current list; apply saves without blocking the
    // caller.
    prefs.edit().putString("memory_notes", arr.toString()).apply()
}
