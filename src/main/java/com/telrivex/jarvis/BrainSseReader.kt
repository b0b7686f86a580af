/*
 * Parses a streamed server-sent-events response into text, forwarding each text piece as it
 * arrives and returning the joined text with the last finish reason. read pulls lines through
 * readBoundedLine, which charges every character, line endings included, against one budget for
 * the whole stream. Lines starting with data: build up an event until a blank line hands it to
 * flush, which decodes it as JSON.
 */
package com.telrivex.jarvis

import java.io.BufferedReader
import java.io.IOException
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import org.json.JSONException
import org.json.JSONObject

object BrainSseReader {
    data class Result(val text: String, val finishReason: String?)

    private const val DEFAULT_MAX_CHARS = 1_048_576

    suspend fun read(
        reader: BufferedReader,
        maxChars: Int = DEFAULT_MAX_CHARS,
        onText: suspend (String) -> Unit
    ): Result {
        require(maxChars > 0) { "Positive response bound required" }
        val context = currentCoroutineContext()
        val out = StringBuilder()
        val data = StringBuilder()
        var finish: String? = null
        // These two carry over between line reads, so the limit covers the whole stream and a \r\n
        // split across two reads still counts as one line ending.
        var remaining = maxChars
        var previousWasCarriage = false
        while (true) {
            val line = reader.readBoundedLine(
                context,
                remaining,
                previousWasCarriage
            ) { consumed, carriage ->
                remaining = consumed; previousWasCarriage = carriage
            } ?: break
            when {
                line.startsWith("data:") ->
                    data.append(line.removePrefix("data:").trim()).append('\n')
                line.isEmpty() -> flush(data, out, onText) { finish = it }
            }
        }
        // Handles a final event that the stream ended without a blank line after.
        flush(data, out, onText) { finish = it }
        return Result(out.toString(), finish)
    }

    private suspend fun flush(
        data: StringBuilder, out: StringBuilder,
        onText: suspend (String) -> Unit, setFinish: (String?) -> Unit
    ) {
        currentCoroutineContext().ensureActive()
        val payload = data.toString().trim(); data.setLength(0)
        // [DONE] is skipped without stopping; reading goes on until end of stream.
        if (payload.isEmpty() || payload == "[DONE]") return
        val event = try {
            JSONObject(payload)
        } catch (cause: JSONException) {
            throw IOException("Invalid response event", cause)
        }
        val candidate = event.optJSONArray("candidates")?.optJSONObject(0)
        // A chunk with no candidate is ignored unless promptFeedback has a blockReason, which
        // fails the whole read with a user-facing message.
        if (candidate == null) {
            event.optJSONObject("promptFeedback")
                ?.takeIf { it.has("blockReason") }
                ?.let { throw Exception("Is request ka jawab model ne rok diya. Request badal kar try karo.") }
                ?: return
        }
        candidate.optString("finishReason").takeIf { it.isNotBlank() }?.let(setFinish)
        val parts = candidate.optJSONObject("content")?.optJSONArray("parts") ?: return
        for (i in 0 until parts.length()) {
            currentCoroutineContext().ensureActive()
            val part = parts.getJSONObject(i)
            // Parts marked as thought are neither returned nor passed to onText.
            if (part.optBoolean("thought", false)) continue
            part.optString("text").takeIf { it.isNotEmpty() }?.let { text ->
                out.append(text); onText(text)
            }
        }
    }

    private fun BufferedReader.readBoundedLine(
        context: CoroutineContext,
        remaining: Int,
        previousWasCarriage: Boolean,
        onProgress: (Int, Boolean) -> Unit
    ): String? {
        val line = StringBuilder()
        var consumed = remaining
        var lookForNewline = previousWasCarriage
        while (true) {
            context.ensureActive()
            val value = read()
            if (value < 0) break
            // With maxChars 5 and input ab\r\ncd, the count goes a→4, b→3, \r→2, skipped \n→1,
            // c→0, and d→-1, which throws.
            consumed--
            if (consumed < 0) throw IOException("AI response size limit exceeded")
            // Skipping the \n after \r stops \r\n from producing an extra empty line, which would
            // flush the event early.
            if (lookForNewline) {
                lookForNewline = false
                if (value == '\n'.code) continue
            }
            when (value) {
                '\r'.code -> {
                    onProgress(consumed, true)
                    return line.toString()
                }

                '\n'.code -> {
                    onProgress(consumed, false)
                    return line.toString()
                }

                else -> line.append(value.toChar())
            }
        }
        onProgress(consumed, lookForNewline)
        // An unterminated tail is still returned; null ends the loop in read.
        return if (line.isEmpty()) null else line.toString()
    }

}
