/*
 * Renders the input block for adding a service key: a name field, then a key field with a Save
 * button beside it, then an error line. All of its state lives in the MutableState and
 * SnapshotStateList objects passed to the constructor. The caller therefore owns that state and
 * can share the same objects with the saved-keys list and its actions. Each field writes every
 * edit straight back into its own state. Save hands all the shared objects to addApiKey.
 */
package com.telrivex.jarvis

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class ApiKeyInputItem(
    private val service: MutableState<String>,
    private val store: ApiKeyStore?,
    private val keyValue: MutableState<String>,
    private val keys: SnapshotStateList<Pair<String, String>>,
    private val addError: MutableState<String>,
    private val revealed: MutableState<Set<Int>>,
    private val copiedIdx: MutableState<Int>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        Text("Doosri service keys", color = textMain, fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(top = 10.dp, bottom = 4.dp))
        FeatureField(
            service.value,
            { service.value = it },
            "Service ka naam (jaise OpenAI)...",
            Modifier.fillMaxWidth(),
            false,
        )
        Spacer(Modifier.height(6.dp))
        Row(
            verticalAlignment = Alignment.CenterVertically,
        ) {
            FeatureField(
                keyValue.value,
                { keyValue.value = it },
                "Key paste karo...",
                Modifier.weight(1f),
                true,
            )
            Spacer(Modifier.width(8.dp))
            FeatureButton("Save") {
                addApiKey(store, keys, service, keyValue, addError, revealed, copiedIdx)
            }
        }
        // The error line appears only while addError holds non-blank text, so setting it to blank
        // hides the line.
        if (addError.value.isNotBlank()) {
            Text(
                addError.value,
                color = neonPurple,
                fontSize = 12.sp,
                modifier = Modifier.padding(top = 4.dp),
            )
        }
    }
}
