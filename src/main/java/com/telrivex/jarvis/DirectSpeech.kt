/*
 * Turns a short piece of text into raw 16-bit PCM audio at 24 kHz by calling Gemini or ElevenLabs
 * directly, and picks a default ElevenLabs voice for an avatar. Every network path goes through
 * call, which sends one request, reads a size-capped body and returns the status with the bytes.
 * geminiSpeak and elevenSpeak build JSON bodies, call the provider, extract and trim the audio,
 * and map HTTP errors to SpeakFail values through geminiFailure and elevenFailure. Gemini tries
 * two endpoints in a fixed order, Interactions and then generateContent, and each has its own
 * extractor feeding decodePcm. The only shared mutable state is opener, which every request reads.
 */
package com.telrivex.jarvis

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

/**
 * Direct-to-provider text-to-speech (Gemini / ElevenLabs) using the caller's
 * own API key. Failures map to [RelayBrainTransport.SpeakFail]
 * (LIMIT / AUTH / OFFLINE / UNAVAILABLE / …). All network I/O is blocking,
 * size-capped, and must be called off the main thread.
 *
 * `opener` is the replaceable connection factory (default = real
 * HttpURLConnection), and redirects stay disabled on every connection, so a
 * key-bearing request can never be bounced to another host.
 */
object DirectSpeech {
    /**
     * Holds one HTTP result as the status code plus the bytes call read. text decodes those bytes
     * as UTF-8 on each access, so a 2xx body is parsed as JSON and an error body becomes the
     * string that the failure mappers search.
     */
    class Resp(val code: Int, val body: ByteArray) { val text: String get() = String(body, Charsets.UTF_8) }

    // The only connection factory the speech paths use; defaults to a real
    // HttpURLConnection.
    var opener: (URL) -> HttpURLConnection = { it.openConnection() as HttpURLConnection }

    private const val MAX_PCM_BYTES = 2400000   // ~50s of 24kHz mono — caps memory on a hostile/buggy provider body
    private const val MAX_ERR_BYTES = 8192      // error bodies are truncated once they grow past this size

    // `readMs` lets one-time picker builds (voice enumeration) get a longer
    // read window than per-utterance speech without loosening the per-speak
    // 25s cap — the body size cap still bounds worst-case memory.
    @Throws(IOException::class)
    fun call(url: String, method: String, headers: Map<String, String>, body: ByteArray?,
             readMs: Int = 25000, maxBytes: Int = MAX_PCM_BYTES): Resp {
        // opener is read on every request, so replacing it changes all later requests from any
        // thread.
        val c = opener(URL(url))
        try {
            c.requestMethod = method
            // With redirects off, a 3xx response comes back as its own code, falls outside
            // 200..299 and is read from the error stream.
            c.instanceFollowRedirects = false
            c.connectTimeout = 10000; c.readTimeout = readMs
            for ((k, v) in headers) c.setRequestProperty(k, v)
            if (body != null) {
                // Fixed-length streaming sends a Content-Length equal to body.size instead of
                // letting the connection buffer the body before sending.
                c.doOutput = true; c.setFixedLengthStreamingMode(body.size)
                c.outputStream.use { it.write(body) }
            }
            // Reading responseCode sends the request and waits for the headers, so connect and
            // read timeouts surface here as IOException, which the speak methods map to OFFLINE.
            val code = c.responseCode
            val ok = code in 200..299
            // errorStream can be null when there is no error body, and then the let below is
            // skipped and Resp carries zero bytes.
            val stream = if (ok) c.inputStream else c.errorStream
            val out = ByteArrayOutputStream()
            stream?.let { input ->
                try {
                    val cap = if (ok) maxBytes else MAX_ERR_BYTES
                    val buf = ByteArray(8192)
                    while (true) {
                        val n = input.read(buf); if (n < 0) break
                        out.write(buf, 0, n)
                        // The size is checked after each chunk, so out can exceed cap by up to one
                        // 8192-byte read. An oversized success body throws, and callers report it
                        // as OFFLINE. An error body is only cut short, so its status code still
                        // reaches the failure mapper; a 20000-byte error body keeps at most 16384
                        // bytes.
                        if (out.size() > cap) { if (!ok) break else throw IOException("too big") }
                    }
                } finally { runCatching { input.close() } }
            }
            // Returned for 2xx and non-2xx alike, so callers must branch on code themselves.
            return Resp(code, out.toByteArray())
        } finally { runCatching { c.disconnect() } }
    }

    internal const val GEMINI_BASE = "https://generativelanguage.googleapis.com/v1beta/"
    internal const val ELEVEN_BASE = "https://api.elevenlabs.io/"
    internal const val STYLE = "natural, warm and conversational, like talking to a friend"
    internal const val ELEVEN_MODEL = "eleven_flash_v2_5"
    /**
     * Voice ids must be 10 to 40 ASCII letters or digits. Because the id is concatenated into the
     * request path, this keeps slashes, query characters and percent signs out of the URL.
     */
    private val ELEVEN_ID = Regex("^[A-Za-z0-9]{10,40}$")

    // Primary: Interactions API request body.
    internal fun interactionBody(voice: String, text: String): ByteArray {
        // Text sits at input[0].content[0] with a speech_metadata annotation carrying STYLE, and
        // audio/l16 is requested, which decodePcm then handles as base64 PCM.
        val body = JSONObject()
            .put("model", "gemini-3.8-flash-lite-tts")
            .put("input", JSONArray().put(JSONObject()
                .put("type", "user_input")
                .put("content", JSONArray().put(JSONObject()
                    .put("type", "text").put("text", text)
                    .put("annotations", JSONArray().put(JSONObject()
                        .put("type", "speech_metadata").put("style", STYLE)))))))
            .put("response_format", JSONObject().put("type", "audio")
                .put("mime_type", "audio/l16"))
            .put("generation_config", JSONObject().put("speech_config",
                JSONArray().put(JSONObject().put("voice", voice))))
        return body.toString().toByteArray(Charsets.UTF_8)
    }

    // Fallback: generateContent request body.
    internal fun generateBody(voice: String, text: String): ByteArray {
        // This body has no separate style field, so STYLE is prefixed to the prompt, giving for
        // example "natural, warm and conversational, like talking to a friend: Hello".
        val gen = JSONObject()
            .put("contents", JSONArray().put(JSONObject()
                .put("parts", JSONArray().put(JSONObject()
                    .put("text", "$STYLE: $text")))))
            .put("generationConfig", JSONObject()
                .put("responseModalities", JSONArray().put("AUDIO"))
                .put("speechConfig", JSONObject().put("voiceConfig", JSONObject()
                    .put("prebuiltVoiceConfig", JSONObject().put("voiceName", voice)))))
        return gen.toString().toByteArray(Charsets.UTF_8)
    }

    // Finds the first long `data` string beside an audio/absent type marker
    // anywhere in the tree.
    internal fun b64FromInteraction(any: Any?): String? {
        // The search is depth-first: an object's own data and type pair is checked before its
        // children, and children are visited in keys() order. {"type":"audio","data":<150 chars>}
        // returns the data, while {"type":"text","data":<150 chars>} is skipped and its children
        // are searched. The length test over 100 passes over short data strings.
        when (any) {
            is JSONObject -> {
                val d = any.optString("data", "")
                val t = any.optString("type", "")
                if (d.length > 100 && (t.isEmpty() || t == "audio")) return d
                val keys = any.keys()
                while (keys.hasNext()) {
                    val v = any.opt(keys.next())
                    val r = b64FromInteraction(v); if (r != null) return r
                }
            }
            is JSONArray -> for (i in 0 until any.length()) {
                val r = b64FromInteraction(any.opt(i)); if (r != null) return r
            }
        }
        return null
    }

    internal fun b64FromGenerate(j: JSONObject): String? {
        val cands = j.optJSONArray("candidates")
        val parts = cands?.optJSONObject(0)?.optJSONObject("content")?.optJSONArray("parts")
        if (parts != null) for (i in 0 until parts.length()) {
            // Only the first candidate is inspected, and within it the first part with a non-empty
            // inlineData.data wins, so parts without inline data are skipped.
            val data = parts.optJSONObject(i)?.optJSONObject("inlineData")?.optString("data", "") ?: ""
            if (data.isNotEmpty()) return data
        }
        return null
    }

    // Decodes base64 → raw PCM: accepts MIME/url-safe, strips a leading
    // 44-byte RIFF WAV header if present, and enforces 16-bit alignment.
    internal fun decodePcm(b64: String): ByteArray? {
        // The decoders are tried in order and the first that does not throw wins. A string that
        // both reject yields null.
        var raw = runCatching { Base64.getMimeDecoder().decode(b64) }.getOrNull()
            ?: runCatching { Base64.getUrlDecoder().decode(b64) }.getOrNull()
            ?: return null
        // Only the four RIFF tag bytes are checked, and a fixed 44-byte header is assumed. The
        // size test keeps copyOfRange within bounds.
        if (raw.size > 44 && raw[0] == 'R'.code.toByte() && raw[1] == 'I'.code.toByte()
                && raw[2] == 'F'.code.toByte() && raw[3] == 'F'.code.toByte()) {
            raw = raw.copyOfRange(44, raw.size)
        }
        // Fewer than 200 bytes, or 100 samples, counts as no audio, so geminiSpeak falls through
        // to the other endpoint or reports UNAVAILABLE.
        if (raw.size < 200) return null
        // Dropping an odd trailing byte keeps only whole 16-bit samples, so 1001 bytes becomes
        // 1000.
        return if (raw.size % 2 == 0) raw else raw.copyOf(raw.size - 1)
    }

    /**
     * Only 429, 401, 403, and a 400 whose body names an invalid key give something other than
     * UNAVAILABLE. geminiSpeak treats UNAVAILABLE as permission to try the fallback endpoint.
     */
    internal fun geminiFailure(code: Int, err: String): RelayBrainTransport.SpeakFail = when {
        code == 429 -> RelayBrainTransport.SpeakFail.LIMIT
        code == 401 || code == 403 -> RelayBrainTransport.SpeakFail.AUTH
        code == 400 && (err.contains("API_KEY_INVALID") || err.contains("API key not valid")) -> RelayBrainTransport.SpeakFail.AUTH
        else -> RelayBrainTransport.SpeakFail.UNAVAILABLE
    }

    // Gemini: try the Interactions API, fall back to generateContent. Only an
    // invalid/rate-limited key fails immediately; other failures fall through
    // to the next path.
    fun geminiSpeak(key: String, voice: String, text: String): RelayBrainTransport.SpeakResult {
        val clean = text.trim()
        if (key.isBlank()) return RelayBrainTransport.SpeakResult.Failed(RelayBrainTransport.SpeakFail.NOT_READY)
        // The text is checked after trimming and must be 1 to 600 characters, and the voice must
        // be in GEMINI_VOICES. Bad input fails with UNAVAILABLE before any request, whereas a
        // blank key gives NOT_READY.
        if (voice !in RelayBrainTransport.GEMINI_VOICES || clean.isEmpty() || clean.length > 600)
            return RelayBrainTransport.SpeakResult.Failed(RelayBrainTransport.SpeakFail.UNAVAILABLE)
        val headers = mapOf("Content-Type" to "application/json; charset=utf-8", "x-goog-api-key" to key)
        return try {
            val interactionResp = call(GEMINI_BASE + "interactions", "POST", headers, interactionBody(voice, clean))
            if (interactionResp.code in 200..299) {
                // A 2xx with no usable audio (unparsable JSON, no data string, or under 200
                // decoded bytes) yields null here and falls through to generateContent instead of
                // failing.
                runCatching { b64FromInteraction(JSONObject(interactionResp.text))?.let { decodePcm(it) } }.getOrNull()
                    ?.let { return RelayBrainTransport.SpeakResult.Audio(it, 24000) }
            } else {
                val f = geminiFailure(interactionResp.code, interactionResp.text)
                // LIMIT and AUTH return at once, since the same key is sent to the fallback
                // request.
                if (f != RelayBrainTransport.SpeakFail.UNAVAILABLE) return RelayBrainTransport.SpeakResult.Failed(f)
            }
            val generateResp = call(GEMINI_BASE + "models/gemini-2.5-flash-preview-tts:generateContent",
                          "POST", headers, generateBody(voice, clean))
            if (generateResp.code in 200..299) {
                // On the fallback a 2xx without usable audio is final and reported as UNAVAILABLE.
                runCatching { b64FromGenerate(JSONObject(generateResp.text))?.let { decodePcm(it) } }.getOrNull()
                    ?.let { RelayBrainTransport.SpeakResult.Audio(it, 24000) }
                    ?: RelayBrainTransport.SpeakResult.Failed(RelayBrainTransport.SpeakFail.UNAVAILABLE)
            } else RelayBrainTransport.SpeakResult.Failed(geminiFailure(generateResp.code, generateResp.text))
        } catch (_: IOException) {
            // The IOException catch comes first, so timeouts, connection errors and call's size
            // cap become OFFLINE, while JSON and other runtime errors fall to the next catch as
            // UNAVAILABLE.
            RelayBrainTransport.SpeakResult.Failed(RelayBrainTransport.SpeakFail.OFFLINE)
        } catch (_: Exception) { RelayBrainTransport.SpeakResult.Failed(RelayBrainTransport.SpeakFail.UNAVAILABLE) }
    }

    /**
     * When detail is an object its status is returned, and when it is a string it is returned
     * whole. Anything else, including a non-JSON body, gives an empty string, and then
     * elevenFailure goes by the code alone.
     */
    internal fun elevenStatus(err: String): String {
        val d = runCatching { JSONObject(err).opt("detail") }.getOrNull()
        return when (d) {
            is JSONObject -> d.optString("status", "")
            is String -> d
            else -> ""
        }
    }

    internal fun elevenFailure(code: Int, err: String): RelayBrainTransport.SpeakFail {
        val status = elevenStatus(err)
        return when {
            // The status checks sit in the first branch, so a 401 whose detail mentions quota maps
            // to LIMIT rather than AUTH.
            code == 429 || status.contains("quota") || status.contains("rate_limit")
                    || status.contains("too_many") -> RelayBrainTransport.SpeakFail.LIMIT
            code == 401 || code == 403 -> RelayBrainTransport.SpeakFail.AUTH
            else -> RelayBrainTransport.SpeakFail.UNAVAILABLE
        }
    }

    // ElevenLabs: renders the selected voice as raw 24 kHz PCM
    // (output_format=pcm_24000).
    fun elevenSpeak(key: String, voiceId: String, text: String): RelayBrainTransport.SpeakResult {
        val clean = text.trim()
        // A malformed voice id gives NOT_READY, unlike Gemini's UNAVAILABLE for an unknown voice,
        // and fails before any request is sent.
        if (key.isBlank() || !ELEVEN_ID.matches(voiceId))
            return RelayBrainTransport.SpeakResult.Failed(RelayBrainTransport.SpeakFail.NOT_READY)
        if (clean.isEmpty() || clean.length > 600)
            return RelayBrainTransport.SpeakResult.Failed(RelayBrainTransport.SpeakFail.UNAVAILABLE)
        val headers = mapOf("Content-Type" to "application/json; charset=utf-8", "xi-api-key" to key)
        val body = JSONObject().put("text", clean).put("model_id", ELEVEN_MODEL)
            .toString().toByteArray(Charsets.UTF_8)
        return try {
            val r = call(ELEVEN_BASE + "v1/text-to-speech/" + voiceId + "?output_format=pcm_24000", "POST", headers, body)
            if (r.code in 200..299) {
                // The body is used directly as PCM with no base64 or header handling. Only the
                // odd-byte trim and the 200-byte minimum from decodePcm are applied.
                val raw = if (r.body.size % 2 == 0) r.body else r.body.copyOf(r.body.size - 1)
                if (raw.size < 200) RelayBrainTransport.SpeakResult.Failed(RelayBrainTransport.SpeakFail.UNAVAILABLE)
                else RelayBrainTransport.SpeakResult.Audio(raw, 24000)
            } else RelayBrainTransport.SpeakResult.Failed(elevenFailure(r.code, r.text))
        } catch (_: IOException) {
            // Same split as geminiSpeak: I/O errors and the size cap give OFFLINE, and anything
            // else gives UNAVAILABLE.
            RelayBrainTransport.SpeakResult.Failed(RelayBrainTransport.SpeakFail.OFFLINE)
        } catch (_: Exception) { RelayBrainTransport.SpeakResult.Failed(RelayBrainTransport.SpeakFail.UNAVAILABLE) }
    }

    // First premade voice matching the chosen avatar's gender label, otherwise
    // the first valid premade voice.
    internal fun pickElevenVoice(json: String, avatar: String): Pair<String, String>? {
        val voices = runCatching { JSONObject(json).optJSONArray("voices") }.getOrNull() ?: return null
        // Any avatar other than "boy", including an empty one, asks for female voices.
        val wantGender = if (avatar == "boy") "male" else "female"
        var fallback: Pair<String, String>? = null
        for (i in 0 until voices.length()) {
            val v = voices.optJSONObject(i) ?: continue
            val id = v.optString("voice_id", "")
            // A voice with no category counts as premade. Skipping invalid ids means any returned
            // id passes ELEVEN_ID in elevenSpeak.
            if (!ELEVEN_ID.matches(id) || v.optString("category", "premade") != "premade") continue
            val name = v.optString("name", "").ifBlank { "ElevenLabs" }
            val gender = v.optJSONObject("labels")?.optString("gender", "") ?: ""
            if (gender.equals(wantGender, ignoreCase = true)) return id to name
            // Only the first valid premade voice is kept as a fallback, and it is returned only
            // when no voice matches the wanted gender.
            if (fallback == null) fallback = id to name
        }
        return fallback
    }

    /**
     * Exactly one side of the pair is non-null. An unparsable listing, or one with no valid
     * premade voice, gives UNAVAILABLE.
     */
    fun elevenVoiceFor(key: String, avatar: String): Pair<Pair<String, String>?, RelayBrainTransport.SpeakFail?> {
        if (key.isBlank()) return null to RelayBrainTransport.SpeakFail.NOT_READY
        return try {
            // This request gets a 15-second read window and a 600000-byte cap. A larger listing
            // makes call throw, and it is reported as OFFLINE.
            val r = call(ELEVEN_BASE + "v2/voices?category=premade&page_size=100", "GET",
                         mapOf("xi-api-key" to key), null, readMs = 15000, maxBytes = 600000)
            if (r.code in 200..299) {
                val v = pickElevenVoice(r.text, avatar)
                if (v != null) v to null else null to RelayBrainTransport.SpeakFail.UNAVAILABLE
            } else null to elevenFailure(r.code, r.text)
        } catch (_: IOException) {
            null to RelayBrainTransport.SpeakFail.OFFLINE
        } catch (_: Exception) { null to RelayBrainTransport.SpeakFail.UNAVAILABLE }
    }
}
