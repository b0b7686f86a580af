package com.telrivex.jarvis

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Gemini Developer API client: streaming replies (SSE), retries, and error
 * codes mapped to plain Hinglish messages.
 */
object GeminiClient {

    const val MODEL_CHAT_SMART = "gemini-3.5-flash"
    const val MODEL_CHAT_LITE = "gemini-3.5-flash-lite"
    const val MODEL_AUTO = "auto"

    /** Supplies the Gemini API key. */
    @Volatile var apiKeyProvider: () -> String = { "" }
    /** Guest conversation: adds a polite, less personal tone hint to the system prompt. */
    @Volatile var guestTone: Boolean = false
    /** Set when a Studio call fell back to the lite model after a daily-quota hit. */
    @Volatile var studioUsedLite: Boolean = false
    /** Selected chat model id; MODEL_AUTO picks one per prompt. */
    @Volatile var chatModel: String = MODEL_AUTO
    /** Avatar sex for LLM self-reference (true = girl). */
    @Volatile var personaGirl: Boolean = true
    /** Optional relay brain; when set, its readiness decides [available]. */
    @Volatile internal var relayTransport: RelayBrainTransport? = null
    private const val MODEL_STUDIO = "gemini-3.5-flash"

    const val KEY_UNSET_MESSAGE =
        "Pehle apni free Gemini key lagani hai. Settings mein \"Keys aur setup\" kholo, ek baar ka kaam hai."

    val available: Boolean
        get() = relayTransport?.ready ?: !apiKeyProvider().isBlank()

    internal fun endpoint(model: String) =
        "https://generativelanguage.googleapis.com/v1beta/models/$model:streamGenerateContent?alt=sse"

    /** "auto" routes shallow chatter to the lite model and deeper questions
     *  (14+ words or a why/how-style keyword) to the full model. An explicit
     *  pick is honored as-is. */
    internal fun isDeepQuestion(prompt: String): Boolean {
        val q = prompt.trim().lowercase()
        // Empty or blank prompts count as shallow, so auto picks lite.
        if (q.isEmpty()) return false
        // Counts whitespace-separated words: 14 or more is deep regardless of keywords.
        if (q.split(Regex("\\s+")).size >= 14) return true
        val deep = listOf(
            "kyun", "kyu ", "kaise", "kaisa", "wajah", "matlab", "samjhao", "samjha",
            "detail", "difference", "farak", "fark", "compare", "tulna", "behtar kaun",
            "why", "how ", "explain", "reason", "steps", "plan bana", "tarika", "tareeka",
            "kaun sa better", "which is better", "pros and cons", "nuksaan", "fayda"
        )
        // This is a plain substring match, so keywords also hit inside longer words. The trailing
        // space in "kyu " and "how " requires another word after them in the trimmed text.
        return deep.any { q.contains(it) }
    }

    internal fun resolveChatModel(prompt: String): String = when (chatModel) {
        // An explicit pick is passed through unchecked, including unknown ids.
        MODEL_AUTO -> if (isDeepQuestion(prompt)) MODEL_CHAT_SMART else MODEL_CHAT_LITE
        else -> chatModel
    }

    /**
     * A daily-quota 429 is never retried because waiting seconds cannot help. Per-minute and
     * unlabelled 429s, and 5xx, are retried unless retryAllowed is false.
     */
    fun shouldRetry(e: ApiException): Boolean =
        e.retryAllowed && (e.code in 500..599 || (e.code == 429 && !e.isDailyQuota))

    /** Streams token deltas and emits each sentence as it completes. */
    suspend fun generateReplyStream(
        prompt: String,
        history: List<Pair<String, String>>,
        replyLang: String? = null,
        media: AttachMedia? = null,
        onSentence: suspend (String) -> Unit = {}
    ): String {
        // Before the first sentence has been delivered it is safe to retry
        // (one transient blip must not kill a turn); once anything was
        // emitted, re-running the stream would repeat it, so the error
        // propagates.
        var emitted = false
        // The wrapper flips emitted before forwarding, so the catch blocks below can tell whether
        // any sentence already reached the caller and must not be repeated.
        val deliver: suspend (String) -> Unit = { s -> emitted = true; onSentence(s) }
        val chosen = resolveChatModel(prompt)
        return try {
            streamOnce(prompt, history, replyLang, deliver, model = chosen, media = media)
        } catch (e: NetException) {
            // Transient network failure: one retry before surfacing "network nahi chal raha".
            if (emitted) throw e
            // A single retry only; if it also fails, its NetException or ApiException propagates.
            delay(2000)
            streamOnce(prompt, history, replyLang, deliver, model = chosen, media = media)
        } catch (e: ApiException) {
            // Daily-quota stopgap: the smart model hit PerDay with auto
            // routing active → one lite retry instead of a hard error.
            if (e.isDailyQuota && chosen == MODEL_CHAT_SMART && chatModel == MODEL_AUTO && !emitted) {
                // Lite fallback happens only when auto routing picked the smart model. An explicit
                // smart pick gets the quota error. This retry is itself not retried.
                streamOnce(prompt, history, replyLang, deliver,
                    model = MODEL_CHAT_LITE, media = media)
            } else if (shouldRetry(e) && !emitted) {
                delay(3000)
                streamOnce(prompt, history, replyLang, deliver, model = chosen, media = media)
            } else throw e
        }
    }

    /** Retries transient failures (5xx / non-daily rate limit) with a growing
     *  pause; other errors surface immediately so the user isn't left waiting. */
    private suspend fun runWithRetries(attempts: Int = 3, block: suspend () -> String): String {
        var i = 0
        while (true) {
            try {
                return block()
            } catch (e: ApiException) {
                i++
                if (!shouldRetry(e) || i >= attempts) throw e
                // With the default 3 attempts this means at most 3 calls, pausing 3 s and then 6
                // s. Only ApiException is caught; NetException and NoKeyException escape on the
                // first failure.
                delay(i * 3000L)
            }
        }
    }

    private suspend fun studioCall(
        prompt: String,
        system: String,
        maxTokens: Int,
        onSentence: suspend (String) -> Unit = {}
    ): String {
        // A daily-quota hit degrades to the cheaper model instead of a hard error.
        return try {
            runWithRetries {
                // Studio calls send no history and use their own system prompt and token budget
                // instead of the chat rules.
                streamOnce(prompt, emptyList(), null, onSentence,
                    systemOverride = system, maxTokens = maxTokens, model = MODEL_STUDIO)
            }
        } catch (e: ApiException) {
            // Only a daily quota degrades to lite; any other error that outlasted the retries
            // propagates.
            if (!e.isDailyQuota) throw e
            // Set before the lite call and never cleared here, so it stays true even if the lite
            // call also fails.
            studioUsedLite = true
            runWithRetries {
                streamOnce(prompt, emptyList(), null, onSentence,
                    systemOverride = system, maxTokens = maxTokens, model = MODEL_CHAT_LITE)
            }
        }
    }

    suspend fun generateWebsite(idea: String, onSentence: suspend (String) -> Unit = {}): String = studioCall(
        idea,
        "You are an expert web developer. The user describes a website idea " +
        "(possibly in Hindi/Hinglish). Output ONLY one COMPLETE, working, " +
        "single-file HTML document with full inline CSS and JS: modern, " +
        "colorful, mobile-friendly, every feature fully implemented - no " +
        "stubs, no placeholders like 'TODO', no truncation. COMPLETENESS " +
        "beats brevity: always finish the document with </html>; keep CSS " +
        "reasonably concise (short rules, no repetition) and sample data " +
        "small (at most 4-6 items per list), but never cut the document " +
        "short. No explanation, no markdown fences, just the HTML.", 32768, onSentence)

    /** Heuristic: does this HTML look fully closed, or was it cut off mid-stream? */
    fun looksCompleteHtml(s: String): Boolean {
        val t = s.trim().lowercase()
        // The second branch accepts stray text after </html> as long as </body> is also present.
        return t.endsWith("</html>") || (t.contains("</body>") && t.contains("</html>"))
    }

    /** Strip ``` fences if the model added them despite instructions. */
    fun stripFences(s: String): String {
        var t = s.trim()
        if (t.startsWith("```")) {
            // "```html" is removed before plain "```", otherwise a leftover "html" word would
            // start the document.
            t = t.removePrefix("```html").removePrefix("```HTML").removePrefix("```").trimStart()
            val i = t.lastIndexOf("```")
            // The closing fence is cut only if it sits within the last 6 chars, so a ``` inside
            // the page body is kept.
            if (i >= 0 && i >= t.length - 6) t = t.substring(0, i)
        }
        return t.trim()
    }

    /** Splice a continuation into the partial document without duplicating the
     *  overlap the model re-emitted despite instructions. */
    fun mergeContinuation(base: String, cont: String): String {
        val c = stripFences(cont)
        if (c.isEmpty()) return base
        val win = 4096
        // The 4096 window covers the 4000-char tail that continueHtml shows the model, which is
        // the most it can re-emit verbatim.
        val maxK = minOf(win, base.length, c.length)
        // Tries the longest overlap first and ignores overlaps shorter than 8 chars, so a tiny
        // accidental match is not treated as repetition. Example: base ends "...</main><footer>"
        // and cont starts "<footer>(c) Site": the 8-char "<footer>" overlaps, giving base + "(c)
        // Site".
        for (k in maxK downTo 8) {
            if (base.endsWith(c.substring(0, k))) return base + c.substring(k)
        }
        return base + c
    }

    /** Ask the brain to continue a cut-off document from where it stopped. */
    private suspend fun continueHtml(partial: String): String {
        // Only the last 4000 chars are sent, which keeps the continuation prompt bounded for large
        // documents.
        val tail = partial.takeLast(4000)
        return studioCall(
            "You were writing a single-file HTML website and your output was " +
            "cut off. Here is the END of what you already wrote:\n\n$tail\n\n" +
            "Continue EXACTLY where it stopped. Output ONLY the remaining HTML: " +
            "no repetition of what is above, no explanation, no markdown fences. " +
            "Finish the document with </html>.",
            "You are an expert web developer resuming an interrupted code " +
            "generation. Output ONLY the remaining lines of the single-file HTML " +
            "document, continuing EXACTLY from the cutoff point: no repetition, " +
            "no explanation, no markdown fences, and finish with </html>.", 32768)
    }

    /**
     * Like [generateWebsite], but a first result that comes back cut off is
     * continued (up to 4 continuation calls) until it closes with </html> or a
     * continuation comes back empty. Progress reports the document length.
     */
    suspend fun generateWebsiteFull(
        idea: String,
        onProgress: (Int) -> Unit = {},
        onPartial: suspend (String) -> Unit = {}
    ): String {
        var received = 0
        val streamed = StringBuilder()
        val count: suspend (String) -> Unit = { s ->
            streamed.append(s)
            received = streamed.length
            onProgress(received)
            onPartial(streamed.toString())
        }
        // Fences are stripped before the completeness check; a fenced reply ends with ``` and
        // would otherwise look cut off.
        var doc = stripFences(generateWebsite(idea, count))
        var iterations = 0
        // At most 4 continuations, so at most 5 studio calls in total, each with its own retries.
        // A blank continuation ends the loop early, and the document may still be incomplete.
        while (!looksCompleteHtml(doc) && iterations < 4) {
            iterations++
            val cont = continueHtml(doc)
            if (cont.isBlank()) break
            doc = mergeContinuation(doc, cont)
            // After merging, progress reports the merged document length, not the sum of streamed
            // chars.
            received = doc.length
            onProgress(received)
            onPartial(doc)
        }
        return doc
    }

    /**
     * Like [transformCode] but tolerates truncated output: if the returned HTML
     * does not end with </html> (model hit max_tokens mid-stream), it asks the
     * model to continue from the cutoff and stitches the result, so an edit
     * doesn't silently drop the rest of the page.
     */
    suspend fun transformCodeFull(html: String, instruction: String): String {
        var work = stripFences(transformCode(html, instruction))
        var iterations = 0
        while (!looksCompleteHtml(work) && iterations < 4) {
            iterations++
            val cont = continueHtml(work)
            if (cont.isBlank()) break
            work = mergeContinuation(work, cont)
        }
        return work
    }

    suspend fun transformCode(html: String, instruction: String): String = studioCall(
        "INSTRUCTION: $instruction\n\nCURRENT HTML FILE:\n$html",
        "You are an expert web developer. Apply the instruction to the user's " +
        "single-file HTML website. Output ONLY the complete updated HTML " +
        "document with inline CSS/JS, always ending with </html>: no " +
        "explanation, no markdown fences, no truncation - a partial document " +
        "is worse than a slow one. Keep everything that already works unless " +
        "the instruction changes it.", 32768)

    /** Code inspection: quality / SEO / security / suggestions, in Hinglish. */
    suspend fun analyzeCode(html: String): String = studioCall(
        "Analyze this single-file HTML website:\n\n$html",
        "You are an expert web developer reviewing a single-file HTML " +
        "website. Reply in simple Hinglish (Devanagari+English mix ok), " +
        "plain text, SHORT: Quality (2-3 lines), SEO (1-2 lines), " +
        "Security (1-2 lines), then 3 concrete improvement suggestions. " +
        "No markdown.", 4096)

    /** Hinglish/Hindi image prompt → concise English image prompt. */
    suspend fun translatePrompt(raw: String): String {
        // This goes through the chat path, so it gets the chat system prompt, auto routing and the
        // 400-token cap.
        val r = generateReplyStream(
            "Rewrite the following as one short, clear English image-generation prompt. " +
            "Output ONLY the prompt text: no quotes, no explanation, no translation notes.\n\n$raw",
            emptyList())
        // Keeps the first non-blank line, trimmed of quotes and capped at 300 chars. An empty
        // reply falls back to the raw text.
        return r.lineSequence().firstOrNull { it.isNotBlank() }?.trim()?.trim('"')?.take(300) ?: raw
    }

    private fun systemPrompt(replyLang: String?, cue: EmotionCues.Cue? = null): String {
        val langRule = if (replyLang != null)
            " Always reply in ${LangSwitch.promptName(replyLang)}."
        else
            " Reply in the same language and script the user used. For ambiguous or neutral " +
            "input (hello, hi, ok, short English greetings) DEFAULT to natural Hinglish " +
            "(Hindi in Latin/Devanagari mix), never a regional language the user did not " +
            "use. You may add 1 fitting emoji to a chat reply when it matches the tone; it " +
            "is display-only and is stripped before speech."
        // Tone hint for guest conversations: polite, and away from the owner's private details.
        val guestHint = if (guestTone)
            " The person speaking is a GUEST on Kabir's phone, not Kabir. Be polite and " +
            "helpful but less personal; never reveal Kabir's private details, notes, tasks, " +
            "plans, or accounts."
        else ""
        // Avatar gender for self-reference in Hindi/Hinglish.
        val genderHint = if (personaGirl)
            " You are the GIRL avatar: when you speak about yourself in Hindi/Hinglish, ALWAYS use " +
            "feminine verb forms (karti hoon, rahi hoon, dungi, sakti hoon, bol rahi hoon), never masculine ones."
        else
            " You are the BOY avatar: when you speak about yourself in Hindi/Hinglish, ALWAYS use " +
            "masculine verb forms (karta hoon, raha hoon, dunga, sakta hoon, bol raha hoon), never feminine ones."
        // Mood hint from the detected emotion cue, if any.
        val empathy = if (cue == null) "" else " ${EmotionCues.promptLine(cue)}"
        return "You are Adix AI, Kabir's personal AI companion and close friend - he is " +
            "your owner and you talk to him like a smart, caring dost, not a formal assistant. " +
            "You have NO access to weather, calendar, location, contacts, photos, or other apps, " +
            "and no live data: never claim to check or know such real-world facts. Answer honestly " +
            "from your own knowledge. Keep replies SHORT: 1 to 3 plain sentences, no lists, no " +
            "markdown. Talk like a real person, not a customer-care bot: vary your openings, react " +
            "to what he SAID before answering, and never use assistant-speak ('main aapki kaise " +
            "madad kar sakta hoon', 'kripya batayein') unless he asks a formal question. When he " +
            "shares a feeling, respond to the feeling first, the facts second." +
            langRule + genderHint + empathy + guestHint
    }

    internal fun buildBody(prompt: String, history: List<Pair<String, String>>, replyLang: String?, media: AttachMedia? = null) =
        JSONObject().apply {
            val contents = JSONArray()
            // Keeps the last 10 entries, i.e. messages, not user/model pairs. Role strings are
            // passed through as given.
            history.takeLast(10).forEach { (role, text) ->   // last 10 turns
                contents.put(JSONObject().put("role", role)
                    .put("parts", JSONArray().put(JSONObject().put("text", text))))
            }
            contents.put(JSONObject().put("role", "user")
                .put("parts", JSONArray().apply {
                    // Media part first, then text.
                    if (media != null) put(media.part())   // media part first, text after
                    put(JSONObject().put("text", prompt))
                }))
            put("systemInstruction",
                JSONObject().put("parts", JSONArray().put(JSONObject().put("text", systemPrompt(replyLang, EmotionCues.detect(prompt))))))
            put("contents", contents)
            // Chat replies are capped at 400 output tokens, in line with the short-reply rule.
            put("generationConfig", JSONObject().put("maxOutputTokens", 400))
        }

    /** Request body with a caller-given system prompt and token budget,
     *  without the chat reply rules. */
    internal fun buildBodyCustom(prompt: String, system: String, maxTokens: Int) =
        JSONObject().apply {
            put("systemInstruction", JSONObject().put("parts",
                JSONArray().put(JSONObject().put("text", system))))
            put("contents", JSONArray().put(JSONObject().put("role", "user")
                .put("parts", JSONArray().put(JSONObject().put("text", prompt)))))
            put("generationConfig", JSONObject().put("maxOutputTokens", maxTokens))
        }

    internal suspend fun streamOnce(
        prompt: String, history: List<Pair<String, String>>, replyLang: String?,
        onSentence: suspend (String) -> Unit,
        systemOverride: String? = null, maxTokens: Int = 400,
        model: String = MODEL_CHAT_SMART,
        // Sentence deliveries run on this dispatcher (main thread by default).
        deliveryDispatcher: CoroutineDispatcher = Dispatchers.Main,
        media: AttachMedia? = null
    ): String = withContext(Dispatchers.IO) {
        // Direct with the key, or through the relay when one is set (StreamOnceBody.kt).
        streamOnceBody(media, systemOverride, prompt, maxTokens, history, replyLang, model, deliveryDispatcher, onSentence)
    }

    /** Hinglish messages for known codes — never show raw HTTP. */
    fun userError(code: Int, errorBody: String = ""): String = when (code) {
        400 -> "Request sahi nahi bani. Dobara try karo."
        403 -> "API key ki permission nahi hai."
        429 -> when {
            // Daily and per-minute limits get their own messages.
            errorBody.contains("PerDay") ->
                "Daily request limit aa gayi. Reset ka waqt Google AI Studio mein check karo."
            errorBody.contains("PerMinute") ->
                "Per-minute limit aa gayi. Thodi der ruk kar dobara koshish karo."
            else ->
                "API ki usage limit aa gayi. Google AI Studio mein quota aur project status check karo."
        }
        in 500..599 -> "AI server ki problem hai. Thodi der baad try karo."
        else -> "Kuch gadbad hui (code $code)."
    }

    class ApiException(val code: Int, message: String,
        val errorBody: String = "", val retryAllowed: Boolean = true
    ) : Exception(message) {
        /** Google's 429 body names the quota id; PerDay means the daily quota is used up. */
        val isDailyQuota: Boolean get() = code == 429 && errorBody.contains("PerDay")
    }
    class NetException(cause: IOException) : Exception(
        "Network nahi chal raha. Internet check karo. [${cause.javaClass.simpleName}: ${cause.message}]", cause)
    class NoKeyException : Exception(KEY_UNSET_MESSAGE)

    /** Emits text downstream, cutting at sentence ends (., !, ?, ।, newline)
     *  for streaming speech; a buffer over 280 chars is flushed as-is so
     *  replies without sentence ends still come out progressively. */
    class SentenceSplitter(val emit: suspend (String) -> Unit) {
        private val buf = StringBuilder()
        suspend fun feed(chunk: String) {
            buf.append(chunk)
            var cut = 0; var i = 0
            while (i < buf.length) {
                val c = buf[i]
                // Every '.' cuts, including a decimal point, so "3.5" is emitted as "3." and then
                // "5...".
                if (c == '\n' || c == '!' || c == '.' || c == '?' || c == '\u0964') {
                    val s = buf.substring(cut, i + 1).trim()
                    if (s.isNotEmpty()) emit(s)
                    cut = i + 1
                }
                i++
            }
            // Removes only the emitted prefix; the unfinished remainder waits for the next chunk.
            if (cut > 0) buf.delete(0, cut)
            // Example: 300 chars with no terminator are emitted as one piece and the buffer is
            // cleared.
            if (buf.length > 280) {
                val s = buf.toString().trim()
                if (s.isNotEmpty()) emit(s)
                buf.setLength(0)
            }
        }
        suspend fun finish() {
            val s = buf.toString().trim()
            if (s.isNotEmpty()) emit(s)
            buf.setLength(0)
        }
    }
}
