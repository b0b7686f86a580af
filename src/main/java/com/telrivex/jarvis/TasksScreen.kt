/*
 * Shows an editable task list where each entry pairs a text with a done flag, and keeps it in the
 * "jarvis2" preferences as a JSON array string under the "tasks" key. TasksScreen fills a snapshot
 * state list once, from the preview or from loadTasks, and passes that list, each row's index and
 * the prefs to the toggle and remove handlers. Every add writes the whole list back through
 * saveTasks. loadTasks and saveTasks share the field names "t" and "d", so they must change
 * together.
 */
package com.telrivex.jarvis

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONArray
import org.json.JSONObject

// Task list kept in preferences; a non-null preview list replaces the saved one.
@Composable
fun TasksScreen(onBack: () -> Unit, preview: List<Pair<String, Boolean>>? = null) {
    val ctx = LocalContext.current
    // remember keeps the same SharedPreferences instance across recompositions.
    val prefs = remember { ctx.getSharedPreferences("jarvis2", Context.MODE_PRIVATE) }
    // Storage is read only on first composition, so later recompositions keep in-memory edits.
    // Adding to or removing from the state list recomposes the LazyColumn.
    val tasks = remember {
        mutableStateListOf<Pair<String, Boolean>>().apply { addAll(preview ?: loadTasks(prefs)) }
    }
    var input by remember { mutableStateOf("") }
    Column(Modifier.fillMaxSize().background(appGradient).imePadding()) {
        FeatureHeader("Tasks", "Phone par saved rehte hain - add karo, done karo, delete karo.", onBack)
        Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically) {
            FeatureField(input, { input = it }, "Naya task...", Modifier.weight(1f))
            Spacer(Modifier.width(8.dp))
            FeatureButton("Add") {
                // Trimming rejects blank input: "   " becomes empty and nothing is added, while "
                // buy milk " is added as ("buy milk", false). Duplicate texts are allowed.
                input.trim().takeIf { it.isNotEmpty() }?.let {
                    // The list is saved right after the add so the stored JSON matches what is
                    // shown.
                    tasks.add(it to false); input = ""; saveTasks(tasks, prefs)
                }
            }
        }
        // The hint appears above the LazyColumn, which stays in the layout with no rows.
        if (tasks.isEmpty()) Text("Koi task nahi. Upar se add karo.", color = textDim,
            fontSize = 13.sp, modifier = Modifier.padding(14.dp))
        LazyColumn(Modifier.fillMaxSize().padding(horizontal = 14.dp)) {
            // Rows have no explicit key, so i is the current position; removing an item shifts
            // every later index down by one.
            itemsIndexed(tasks) { i, (t, done) ->
                Row(Modifier.fillMaxWidth().padding(vertical = 4.dp).clip(RoundedCornerShape(12.dp))
                    .background(panel).padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(if (done) "[x]" else "[ ]", color = textDim,
                        modifier = Modifier.clickable(onClick = TaskToggleAction(tasks, i, t, done, prefs)))
                    Text(t, color = if (done) textDim else Color.White, fontSize = 14.sp,
                        textDecoration = if (done) TextDecoration.LineThrough else TextDecoration.None,
                        modifier = Modifier.weight(1f).padding(horizontal = 10.dp))
                    Text("XX", color = Color(0xFFFF4D5E),
                        modifier = Modifier.clickable(onClick = TaskRemoveAction(tasks, i, prefs)))
                }
            }
        }
    }
}

// Unreadable or malformed saved data yields whatever was parsed before the failure.
private fun loadTasks(prefs: SharedPreferences): List<Pair<String, Boolean>> =
    mutableListOf<Pair<String, Boolean>>().also { out ->
        try {
            // A missing key falls back to "[]" and so loads an empty list.
            val arr = JSONArray(prefs.getString("tasks", "[]") ?: "[]")
            for (i in 0 until arr.length()) {
                // "t" is required and "d" defaults to false. For
                // [{"t":"a","d":true},{"x":1},{"t":"c"}], only ("a", true) is kept, because
                // getString throws on the second object and the loop ends.
                val o = arr.getJSONObject(i); out.add(o.getString("t") to o.optBoolean("d", false))
            }
        } catch (_: Exception) {}
    }

/**
 * Each call replaces the stored value with the full list, so callers pass the entire current list.
 */
internal fun saveTasks(tasks: SnapshotStateList<Pair<String, Boolean>>, prefs: SharedPreferences) {
    val arr = JSONArray()
    tasks.forEach { (t, d) -> arr.put(JSONObject().put("t", t).put("d", d)) }
    // apply commits asynchronously; the in-memory preferences see the new string at once.
    prefs.edit().putString("tasks", arr.toString()).apply()
}
