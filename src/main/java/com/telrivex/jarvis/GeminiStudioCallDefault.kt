/*
 * Invoking it runs one GeminiClient.streamOnce call with an empty list and null, passing the
 * prompt, onSentence, system text and token cap, and returns its string.
 */
package com.telrivex.jarvis

internal class GeminiStudioCallDefault(
    private val prompt: String,
    private val onSentence: suspend (String) -> Unit,
    private val system: String,
    private val maxTokens: Int
) {
    suspend operator fun invoke(): String {
        return GeminiClient.streamOnce(prompt, emptyList(), null, onSentence, system, maxTokens)
    }
}
