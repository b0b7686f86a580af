package com.telrivex.jarvis

// Hands the text to onSentence unchanged.
internal suspend fun emitSentence(
    text: String,
    onSentence: suspend (String) -> Unit,
) {
    // No trimming or splitting; text reaches onSentence exactly as given.
    onSentence(text)
}
