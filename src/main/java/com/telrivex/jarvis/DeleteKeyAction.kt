/*
 * Deletes a service's key from the store, and removes it from the shown list only when that
 * succeeds.
 */
package com.telrivex.jarvis

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class DeleteKeyAction(
    private val store: ApiKeyStore?,
    private val service: String,
    private val keys: SnapshotStateList<Pair<String, String>>,
    private val keyValue: String,
    private val revealed: MutableState<Set<Int>>,
    private val copiedIdx: MutableState<Int>,
    private val addError: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // A null store counts as success, so only the in-memory list changes.
        val ok = store?.remove(service) ?: true
        if (!ok) {
            addError.value = "Key delete nahi hui. Dobara try karo."
        } else {
            keys.remove(service to keyValue)
            // Both markers hold row indices, which the removal can shift, so they are reset.
            revealed.value = emptySet()
            copiedIdx.value = -1
        }
    }
}
