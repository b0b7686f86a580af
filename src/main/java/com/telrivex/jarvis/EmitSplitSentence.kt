/*
 * Passes the sentence unchanged to onSentence, running in whatever coroutine context the caller
 * provides.
 */
package com.telrivex.jarvis

internal suspend fun emitSplitSentence(
    s: String,
    onSentence: suspend (String) -> Unit,
) {
    onSentence(s)
}
