/*
 * Builds signed POST requests to one validated relay endpoint, for streamed text generation and
 * for spoken audio. `open` checks a provider-style JSON body against a field allowlist and the
 * chosen operation's token budget, rewrites it into relay form, signs the exact bytes, writes them
 * and returns the live connection for the caller to read. `speak` posts a voice and text to a
 * sibling speak path, reads a bounded PCM response and maps every outcome to a `SpeakResult`. Both
 * refuse to run until the readiness callback reports true. Companion helpers cap error bodies and
 * turn a status plus error category into a `Failure` with a user-facing message.
 */
package com.telrivex.jarvis

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.Reader
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import org.json.JSONObject

/**
 * The signer, connection opener and readiness check are injected; leaving `speakSigner` null makes
 * `speak` always report NOT_READY.
 */
class RelayBrainTransport(
    endpoint: String,
    private val signer: (ByteArray) -> RelayProtocol.SignedHeaders,
    private val opener: (URL) -> HttpURLConnection = { it.openConnection() as HttpURLConnection },
    private val enrolledAndConfirmed: () -> Boolean = { false },
    private val speakSigner: ((ByteArray) -> RelayProtocol.SignedHeaders)? = null
) {
    sealed class SpeakResult {
        class Audio(val pcm: ByteArray, val sampleRate: Int) : SpeakResult()
        class Failed(val kind: SpeakFail) : SpeakResult()
    }

    enum class SpeakFail { NOT_READY, LIMIT, OFFLINE, UNAVAILABLE, AUTH }

    // Each operation fixes the exact `maxOutputTokens` a request must carry and its read timeout;
    // for example ANALYZE needs 4096 tokens and waits up to 180 seconds.
    enum class Operation(val wire: String, val tokens: Int, val timeoutMs: Int) {
        CHAT("chat", 400, 30_000),
        ANALYZE("analyze", 4096, 180_000),
        STUDIO("studio", 32768, 180_000)
    }

    private val url = RelayProtocol.validateEndpoint(endpoint).toURL()
    // If the readiness callback throws, this counts as not ready rather than propagating.
    val ready get() = runCatching { enrolledAndConfirmed() }.getOrDefault(false)

    class NotReady : IllegalStateException("Adix AI ka device connection abhi confirm nahi hua hai.")

    fun open(model: String, operation: Operation, providerBody: JSONObject): HttpURLConnection {
        if (!ready) throw NotReady()
        if (Thread.currentThread().isInterrupted) throw CancellationException("Request cancelled")
        require(model in setOf("gemini-3.5-flash-lite", "gemini-3.5-flash")) { "Unsupported relay model" }
        // The string round-trip copies the body, so the `remove` and `put` calls below leave the
        // caller's object untouched.
        val body = JSONObject(providerBody.toString())
        body.keys().asSequence().forEach {
            require(it in setOf("contents", "systemInstruction", "generationConfig")) {
                "Unsupported relay field"
            }
        }
        val config = body.optJSONObject("generationConfig")
        // The config must hold only `maxOutputTokens`, equal to the operation's value: CHAT with
        // {"maxOutputTokens":400} passes, but adding any second key makes the length 2 and fails.
        require(config != null && config.length() == 1 && config.optInt("maxOutputTokens", -1) == operation.tokens) {
            "Relay operation limit mismatch"
        }
        require(body.optJSONArray("contents") != null) { "Relay contents required" }
        // The token limit is not forwarded; the relay gets `model` and `operation` instead.
        body.remove("generationConfig")
        body.put("model", model).put("operation", operation.wire)
        val serialized = body.toString().toByteArray(Charsets.UTF_8)
        // The 262,144-byte cap is checked before signing, so oversized bodies never reach the
        // signer or the network.
        require(serialized.size <= 262_144) { "Relay request too large" }
        // The signer gets a copy, so nothing it does to its array can change the bytes that are
        // sent.
        val signed = signer(serialized.copyOf())
        // Checked again because signing happens between the two checks; a cancellation here stops
        // before any connection opens.
        if (Thread.currentThread().isInterrupted) throw CancellationException("Request cancelled")
        val connection = opener(url)
        return try {
            connection.requestMethod = "POST"
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 15_000
            connection.readTimeout = operation.timeoutMs
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.setRequestProperty("Accept", "text/event-stream")
            connection.setRequestProperty("x-jarvis-time", signed.time)
            connection.setRequestProperty("x-jarvis-nonce", signed.nonce)
            connection.setRequestProperty("x-jarvis-signature", signed.signature)
            connection.doOutput = true
            // The fixed length equals the signed byte count, so exactly the signed bytes are
            // written.
            connection.setFixedLengthStreamingMode(serialized.size)
            connection.outputStream.use { it.write(serialized) }
            connection
        } catch (error: Throwable) {
            connection.disconnect()
            throw error
        }
    }

    /** Best-effort cloud narration. Returns complete PCM only (bounded), or a
     *  categorical failure. */
    fun speak(voice: String, text: String): SpeakResult {
        val spSigner = speakSigner ?: return SpeakResult.Failed(SpeakFail.NOT_READY)
        if (!ready) return SpeakResult.Failed(SpeakFail.NOT_READY)
        val trimmed = text.trim()
        if (voice !in GEMINI_VOICES || trimmed.isEmpty() || trimmed.length > 600) {
            return SpeakResult.Failed(SpeakFail.UNAVAILABLE)
        }
        val speakUrl = runCatching {
            URL(url.toString().removeSuffix("/v1/generate") + "/v1/speak")
        }.getOrElse { return SpeakResult.Failed(SpeakFail.UNAVAILABLE) }
        var connection: HttpURLConnection? = null
        return try {
            val body = JSONObject().put("voice", voice).put("text", trimmed)
                .toString().toByteArray(Charsets.UTF_8)
            val signed = spSigner(body.copyOf())
            connection = opener(speakUrl).apply {
                requestMethod = "POST"
                instanceFollowRedirects = false
                connectTimeout = 10_000
                readTimeout = 25_000
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("x-jarvis-time", signed.time)
                setRequestProperty("x-jarvis-nonce", signed.nonce)
                setRequestProperty("x-jarvis-signature", signed.signature)
                doOutput = true
                setFixedLengthStreamingMode(body.size)
                outputStream.use { it.write(body) }
            }
            val code = connection.responseCode
            // Non-200 replies are classified by status alone, and their body is never read.
            if (code != 200) {
                return if (code == 429) SpeakResult.Failed(SpeakFail.LIMIT)
                else SpeakResult.Failed(SpeakFail.UNAVAILABLE)
            }
            val bytes = ByteArrayOutputStream()
            connection.inputStream.use { stream ->
                val chunk = ByteArray(8192)
                while (true) {
                    val read = stream.read(chunk)
                    if (read < 0) break
                    bytes.write(chunk, 0, read)
                    // The size check runs after each chunk, so up to MAX_PCM_BYTES plus 8191 bytes
                    // may be buffered before giving up.
                    if (bytes.size() > MAX_PCM_BYTES) return SpeakResult.Failed(SpeakFail.UNAVAILABLE)
                }
            }
            // A missing or non-numeric header falls back to 24000; any rate outside 8000..48000
            // fails below.
            val rate = connection.getHeaderField("x-sample-rate")?.toIntOrNull() ?: 24000
            val pcm = bytes.toByteArray()
            if (pcm.size < 200 || rate !in 8000..48000) {
                SpeakResult.Failed(SpeakFail.UNAVAILABLE)
            } else {
                // An odd-length response drops its last byte so the audio length is even.
                SpeakResult.Audio(if (pcm.size % 2 == 0) pcm else pcm.copyOf(pcm.size - 1), rate)
            }
        } catch (io: IOException) {
            SpeakResult.Failed(SpeakFail.OFFLINE)
        } catch (other: Exception) {
            SpeakResult.Failed(SpeakFail.UNAVAILABLE)
        } finally {
            runCatching { connection?.disconnect() }
        }
    }

    companion object {
        /** Gemini voices allowed for relay narration. */
        val GEMINI_VOICES = setOf("Sulafat", "Aoede", "Charon", "Puck")
        private const val MAX_PCM_BYTES = 4_000_000
        /**
         * Reads at most 4097 characters, one more than `failure` will parse, so an oversized body
         * comes back long enough to be rejected there; each read is shrunk so the total never
         * exceeds that.
         */
        fun readBoundedError(reader: Reader): String {
            val output = StringBuilder()
            val buffer = CharArray(1024)
            while (output.length < 4096 + 1) {
                val read = reader.read(buffer, 0, minOf(buffer.size, 4096 + 1 - output.length))
                if (read < 0) break
                if (read != 0) output.append(buffer, 0, read)
            }
            return output.toString()
        }

        /**
         * The category comes from the body's "error" field; a body that is too long or not JSON
         * leaves it null and falls through to "relay_error". For example status 429 with
         * {"error":"provider_limit"} yields a non-retryable "provider_limit" failure, while 401
         * with an unlisted category yields "relay_error".
         */
        fun failure(status: Int, errorBody: String): Failure {
            val category = if (errorBody.length <= 4096) {
                runCatching { JSONObject(errorBody).optString("error") }.getOrNull()
            } else null
            return when {
                status == 401 && category in setOf(
                    "device_not_enrolled", "invalid_signature", "stale_request", "bad_nonce"
                ) -> Failure(category!!, false, "Adix AI ka device connection dobara check karna hai.")
                status == 429 && category in setOf("local_limit", "local_output_limit", "provider_limit") ->
                    Failure(category!!, false, "AI ki usage limit aa gayi. Abhi dobara request nahi bheji gayi.")
                status == 503 && category in setOf(
                    "relay_setup_pending", "provider_setup_pending"
                ) -> Failure(category!!, false, "Adix AI ka connection abhi tayyar nahi hai.")
                status == 502 && category == "provider_unavailable" ->
                    Failure(category.orEmpty(), true, "AI server abhi jawab nahi de pa raha.")
                status == 499 && category == "request_cancelled" ->
                    Failure(category.orEmpty(), false, "Request rok di gayi.")
                else -> Failure("relay_error", false, "Adix AI ke connection mein dikkat aayi.")
            }
        }

    }

    // `retryableBeforeOutput` is true only for the 502 "provider_unavailable" case produced by
    // `failure`.
    data class Failure(val category: String, val retryableBeforeOutput: Boolean, val message: String)
}
