package com.telrivex.jarvis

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
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/*
 * Adix brain key ka edit hissa.
 */
@Composable
internal fun LazyItemScope.BrainKeySection(
    brain: String?,
    brainEditing: MutableState<Boolean>,
    brainRevealed: MutableState<Boolean>,
    clipboard: ClipboardManager,
    store: ApiKeyStore?,
    brainIdx: Int,
    copiedIdx: MutableState<Int>,
    keys: SnapshotStateList<Pair<String, String>>,
    brainError: MutableState<String>,
    brainValue: MutableState<String>
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp)
            .border(1.dp, neonPurple, RoundedCornerShape(10.dp))
            .background(Color(0xFF0B1226), RoundedCornerShape(10.dp))
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text("Adix Brain key", color = textMain, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        Text(
            "Chat/voice ke AI jawaab isi key se chalte hain. Torch, call jaise local commands bina key ke chalte hain. Key Google AI Studio se banao aur yahan paste karo.",
            color = textDim, fontSize = 12.sp, modifier = Modifier.padding(top = 2.dp)
        )
        // The display row shows only when a key exists and no edit is open. Otherwise the input
        // field shows, both for first entry and for Change.
        if (brain != null && !brainEditing.value) {
            // The mask has a fixed length, so it does not reveal how long the key is.
            Text(
                if (brainRevealed.value) brain else "••••••••••••", color = textDim,
                fontSize = 12.sp,
                maxLines = 2, modifier = Modifier.padding(top = 4.dp)
            )
            Row(
                Modifier.padding(top = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.Top
            ) {
                Text(
                    if (brainRevealed.value) "Hide" else "Show",
                    color = neonCyan, fontSize = 12.sp,
                    modifier = Modifier.clickable { brainRevealed.value = !brainRevealed.value }
                )
                Text(
                    if (copiedIdx.value == -2) "Copy ho gaya!" else "Copy",
                    color = neonCyan, fontSize = 12.sp,
                    modifier = Modifier.clickable {
                        // This copies the full key even while it is masked.
                        clipboard.setText(AnnotatedString(brain))
                        copiedIdx.value = -2
                    }
                )
                Text(
                    "Change", color = neonCyan, fontSize = 12.sp,
                    modifier = Modifier.clickable { brainEditing.value = true }
                )
                Text(
                    "Delete", color = textDim, fontSize = 12.sp,
                    modifier = Modifier.clickable {
                        // A null store deletes only the on-screen entry. A false result from
                        // remove keeps the list, reveal and copy state unchanged and shows the
                        // error instead.
                        if (store == null || store.remove("Gemini")) {
                            // A negative brainIdx means keys holds no brain entry, so there is
                            // nothing to remove.
                            if (brainIdx >= 0) keys.removeAt(brainIdx)
                            // Hide again so the next saved key starts masked.
                            brainRevealed.value = false
                            copiedIdx.value = -1
                            brainError.value = ""
                        } else {
                            brainError.value = "Key delete nahi hui. Dobara try karo."
                        }
                    }
                )
            }
        } else {
            Row(
                Modifier.padding(top = 6.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                FeatureField(
                    brainValue.value, { brainValue.value = it },
                    "Brain key paste karo...",
                    Modifier.weight(1f), true
                )
                Spacer(Modifier.width(8.dp))
                FeatureButton("Save") {
                    saveBrain(store, brainIdx, keys, brainValue, brainError, brainEditing, brainRevealed)
                }
            }
            // Cancel appears only in edit mode. First-time entry has no state to go back to.
            if (brainEditing.value) {
                Text(
                    "Cancel", color = textDim, fontSize = 12.sp,
                    modifier = Modifier.padding(top = 4.dp)
                        .clickable {
                            brainEditing.value = false
                            // Clear the draft and error so the next edit starts empty.
                            brainValue.value = ""; brainError.value = ""
                        }
                )
            }
        }
        // The error sits outside both branches, so a failed delete still shows under the display
        // row.
        if (brainError.value.isNotBlank()) {
            Text(
                brainError.value, color = neonPurple, fontSize = 12.sp,
                modifier = Modifier.padding(top = 4.dp)
            )
        }
    }
}
