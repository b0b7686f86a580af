/*
 * Toggles one index in the revealed set, assigning a new set so the state change is observed.
 */
package com.telrivex.jarvis

import androidx.compose.runtime.MutableState

internal class RevealToggleAction(
    private val idx: Int,
    private val revealed: MutableState<Set<Int>>
) : () -> Unit {
    override fun invoke() {
        val cur = revealed.value
        revealed.value = if (idx in cur) cur - idx else cur + idx
    }
}
