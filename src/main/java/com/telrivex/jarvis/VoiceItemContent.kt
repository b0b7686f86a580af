/*
 * Renders one voice row in a lazy list: the voice name with an optional language label, a Listen
 * button and an Assign button. A row counts as active when its name equals the voice stored in the
 * shared assignments map for the current target and this voice's language, or savedDefault when
 * nothing is stored. Clicks go to VoicePreviewAction and VoiceAssignAction, which get the same
 * state holders, so changes they make recompose the row.
 */
package com.telrivex.jarvis

import android.content.SharedPreferences
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// One voice row inside the LazyColumn.
private class VoiceItemContent(
    private val items: List<String>,
    private val savedDefault: String,
    private val assignmentsState: MutableState<Map<String, String>>,
    private val targetState: MutableState<String>,
    private val voiceLangsState: MutableState<Map<String, String>>,
    private val inspection: Boolean,
    private val engine: SpeechEngine,
    private val prefs: SharedPreferences,
    private val statusState: MutableState<String>,
    private val assignedGirlState: MutableState<String>,
    private val assignedBoyState: MutableState<String>
) {
    /**
     * Must run inside a LazyItemScope, and i must be a valid index into items.
     */
    @Composable
    fun LazyItemScope.Content(i: Int) {
        val name = items[i]
        // The key joins the target and the language, so with target "girl" and language L it reads
        // voice_girl_L. A missing key falls back to savedDefault.
        val effective = assignmentsState.value["voice_${targetState.value}_${langOf(voiceLangsState, name)}"] ?: savedDefault
        val active = name == effective
        // Active rows get a 2dp cyan border. Other rows get a 1dp purple border at 60% alpha.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 3.dp)
                .border(
                    if (active) 2.dp else 1.dp,
                    if (active) neonCyan else neonPurple.copy(alpha = 0.6f),
                    RoundedCornerShape(10.dp)
                )
                .background(Color(0xFF0B1226), RoundedCornerShape(10.dp))
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weight 1f lets the text column take the width left over after the two buttons.
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start, modifier = Modifier.weight(1f)) {
                // A null label shows the bare name instead of "label - name".
                val lang = langLabelOf(voiceLangsState, name)
                Text(
                    text = if (lang != null) "$lang - $name" else name,
                    color = textMain, fontSize = 13.sp, maxLines = 1
                )
                if (active) {
                    // Any target other than exactly "girl" is labelled Boy.
                    Text(
                        text = "${if (targetState.value == "girl") "Girl" else "Boy"} ki is language ki saved voice",
                        color = neonCyan, fontSize = 11.sp
                    )
                }
            }
            // Keyed on inspection, engine and name, so recompositions reuse the same handler until
            // one of these changes.
            val onListen = remember(inspection, engine, name) {
                VoicePreviewAction(inspection, engine, name, statusState)
            }
            Text(
                text = "Listen",
                modifier = Modifier
                    .border(1.dp, neonPurple, RoundedCornerShape(8.dp))
                    .clickable(onClick = onListen)
                    .padding(horizontal = 10.dp, vertical = 6.dp),
                color = neonCyan, fontSize = 12.sp
            )
            Spacer(Modifier.width(8.dp))
            // Keyed only on name and prefs. The state holders are captured when the action is
            // first built.
            val onAssign = remember(name, prefs) {
                VoiceAssignAction(name, prefs, voiceLangsState, statusState, targetState, assignmentsState, assignedGirlState, assignedBoyState)
            }
            // Colours are swapped for the active row: dark fill with cyan text instead of cyan
            // fill with dark text.
            Text(
                text = if (active) "Assigned" else "Assign",
                modifier = Modifier
                    .background(
                        if (active) Color(0xFF14314A) else neonCyan,
                        RoundedCornerShape(8.dp)
                    )
                    .clickable(onClick = onAssign)
                    .padding(horizontal = 10.dp, vertical = 6.dp),
                color = if (active) neonCyan else bgDark, fontSize = 12.sp
            )
        }
    }
}
