package com.telrivex.jarvis

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

// With a system override the decoded chunk is delivered as-is on the
// delivery dispatcher; otherwise it is fed to the sentence splitter.
private suspend fun decodedSentence(
    s: String,
    systemOverride: String?,
    deliveryDispatcher: CoroutineDispatcher,
    splitter: GeminiClient.SentenceSplitter,
    onSentence: suspend (String) -> Unit,
) {
    // Any non-null override skips the splitter, so each chunk arrives whole, not sentence by
    // sentence.
    if (systemOverride != null) {
        withContext(deliveryDispatcher) { emitSentence(s, onSentence) }
    } else {
        splitter.feed(s)
    }
}
