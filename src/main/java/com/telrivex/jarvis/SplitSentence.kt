package com.telrivex.jarvis

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

// Delivers a sentence produced by the splitter on the delivery dispatcher.
private suspend fun splitterSentence(
    s: String,
    deliveryDispatcher: CoroutineDispatcher,
    onSentence: suspend (String) -> Unit,
) {
    // onSentence runs on the delivery dispatcher, whatever context the splitter calls from.
    withContext(deliveryDispatcher) { emitSplitSentence(s, onSentence) }
}
