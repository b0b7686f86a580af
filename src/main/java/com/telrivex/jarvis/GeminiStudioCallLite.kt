/*
 * Makes the same single streamOnce call as GeminiStudioCallDefault, but also passes the fixed
 * string "gemini-3.5-flash-lite" as a seventh argument.
 */
package com.telrivex.jarvis

internal class GeminiStudioCallLite(
    private val prompt: String,
    private val onSentence: suspend (String) -> Unit,
    private val system: String,
    private val maxTokens: Int
) {
    suspend operator fun invoke(): String {
        return GeminiClient.streamOnce(prompt, emptyList(), null, onSentence, system, maxTokens, "gemini-3.5-flash-lite")
    }
}
