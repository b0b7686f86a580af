/*
 * Performs one streaming Gemini generation request and returns the trimmed full reply text. The
 * request goes either straight to the endpoint with an API key header or through the relay
 * transport when one is configured. Guard checks run before any connection opens, and the body is
 * built from either a custom system prompt or the chat history with optional media. Streamed text
 * goes to the caller's callback on the delivery dispatcher, split into sentences only for chat.
 * Bad status codes, unaccepted finish reasons and blank answers throw, IOExceptions are wrapped as
 * network errors, and any opened connection is disconnected in finally.
 */
package com.telrivex.jarvis

import java.io.IOException
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

/** System prompt used for website reviews; decides the relay operation and truncation handling. */
private const val REVIEW_SYSTEM_PROMPT =
    "You are an expert web developer reviewing a single-file HTML website. Reply in simple Hinglish (Devanagari+English mix ok), plain text, SHORT: Quality (2-3 lines), SEO (1-2 lines), Security (1-2 lines), then 3 concrete improvement suggestions. No markdown."

/** One HTTP streaming attempt, either directly with the API key or through the relay. */
internal suspend fun CoroutineScope.streamOnceBody(
    media: AttachMedia?, systemOverride: String?, prompt: String, maxTokens: Int,
    history: List<Pair<String, String>>, replyLang: String?,
    model: String, deliveryDispatcher: CoroutineDispatcher, onSentence: suspend (String) -> Unit
): String {
    var conn: HttpURLConnection? = null
    val relay = GeminiClient.relayTransport
    // Media is only sent with the app's own key, never through the relay.
    if (media != null && relay != null)
        throw Exception("Photo/video abhi sirf Adix AI ki apni AI key se jaata hai, relay se nahi.")
    if (relay != null && !relay.ready) throw RelayBrainTransport.NotReady()
    // Through the relay the key stays empty and is never sent, so the blank-key check only applies
    // to direct calls.
    val key = if (relay != null) "" else GeminiClient.apiKeyProvider()
    if (relay == null && key.isBlank()) throw GeminiClient.NoKeyException()
    try {
        val body = if (systemOverride != null) GeminiClient.buildBodyCustom(prompt, systemOverride, maxTokens)
                   else GeminiClient.buildBody(prompt, history, replyLang, media)
        // The size limit is checked on the UTF-8 bytes of the serialized JSON, so non-ASCII text
        // counts as several bytes per character.
        if (media != null && !AttachMedia.requestFits(body.toString().toByteArray(Charsets.UTF_8).size))
            throw Exception("Yeh clip bahut badi hai. Chhoti clip (kuch second) chuno.")
        if (relay != null) {
            // The relay operation follows the system prompt: no override means CHAT, the exact
            // review prompt means ANALYZE, and any other override means STUDIO.
            val operation = when {
                systemOverride == null -> RelayBrainTransport.Operation.CHAT
                systemOverride == REVIEW_SYSTEM_PROMPT -> RelayBrainTransport.Operation.ANALYZE
                else -> RelayBrainTransport.Operation.STUDIO
            }
            conn = relay.open(model, operation, body)
        } else {
            conn = (URL(GeminiClient.endpoint(model)).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"; connectTimeout = 15_000
                // The read timeout is 30 s for chat and 180 s whenever a system override is given.
                readTimeout = if (systemOverride == null) 30_000 else 180_000
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("x-goog-api-key", key)
                doOutput = true
            }
            OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { it.write(body.toString()) }
        }
        val code = conn.responseCode
        if (code !in 200..299) {
            // Relay error bodies are read through a bounded reader, while direct error bodies are
            // read in full. A missing error stream yields an empty string.
            val err = conn.errorStream?.bufferedReader(Charsets.UTF_8)?.use {
                if (relay != null) RelayBrainTransport.readBoundedError(it) else it.readText()
            }.orEmpty()
            if (relay != null) {
                val failure = RelayBrainTransport.failure(code, err)
                throw GeminiClient.ApiException(
                    code, failure.message, failure.category, failure.retryableBeforeOutput
                )
            }
            throw GeminiClient.ApiException(code, GeminiClient.userError(code, err), err)
        }
        val reviewMode = systemOverride == REVIEW_SYSTEM_PROMPT
        val sentenceSplitter = GeminiClient.SentenceSplitter { sentence ->
            withContext(deliveryDispatcher) { onSentence(sentence) }
        }
        val streamed = conn.inputStream.bufferedReader(Charsets.UTF_8).use { reader ->
            BrainSseReader.read(reader) { text ->
                // Chat replies are split into sentences; other prompts are delivered as they arrive.
                if (systemOverride == null) sentenceSplitter.feed(text)
                else withContext(deliveryDispatcher) { onSentence(text) }
            }
        }
        // A null finish reason means the stream ended without a final chunk. It is raised as an
        // IOException, so the catch below turns it into a NetException.
        val finish = streamed.finishReason ?: throw IOException("Jawab ka stream beech mein ruk gaya")
        // MAX_TOKENS fails only in review mode. For chat and studio prompts a truncated answer is
        // still returned.
        if (reviewMode && finish == "MAX_TOKENS")
            throw Exception("Analysis adhoora aaya. Dobara try karo; purana code safe hai.")
        if (finish !in setOf("STOP", "MAX_TOKENS"))
            throw Exception("Model poora jawab nahi de paaya ($finish). Dobara try karo.")
        // The chat splitter is finished only after the finish reason is accepted, so a failed
        // stream skips this call.
        if (systemOverride == null) sentenceSplitter.finish()
        val answer = streamed.text.trim()
        if (answer.isBlank()) throw Exception("Khaali jawab aaya")
        return answer
    } catch (e: GeminiClient.ApiException) { throw e }
    catch (e: IOException) { throw GeminiClient.NetException(e) }
    finally { conn?.disconnect() }
}
