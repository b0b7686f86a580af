package com.telrivex.jarvis

import kotlin.jvm.internal.Ref

// Marks that a sentence was emitted before handing it to onSentence.
private suspend fun deliverSentence(
    sentence: String,
    emitted: Ref.BooleanRef,
    onSentence: suspend (String) -> Unit,
) {
    // Set before the call, so the flag stays true even if onSentence throws.
    emitted.element = true
    onSentence(sentence)
}
