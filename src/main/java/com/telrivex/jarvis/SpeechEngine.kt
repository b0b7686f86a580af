package com.telrivex.jarvis

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import java.util.ArrayDeque
import java.util.Locale

/**
 * Microphone input via the system [SpeechRecognizer], speech output via [TextToSpeech]
 * or the natural (Piper) voice.
 */
class SpeechEngine(internal val ctx: Context) {

    private var recognizer: SpeechRecognizer? = null
    private var tts: TextToSpeech? = null
    var ttsReady = false
        private set

    /** (avatar, text, turnToken) queued until the TTS engine finishes initializing. */
    private var pendingSpeak: Triple<String, String, Int>? = null
    /** The queued reply is a verbatim sample, spoken in its own script's locale. */
    private var pendingVerbatim = false
    /** Action queued until the TTS engine finishes initializing. */
    private var pendingAfterInit: (() -> Unit)? = null

    /** Incremented whenever listening stops, so stale recognizer callbacks and timers
     *  can tell they are no longer current. */
    internal var listenGeneration = 0

    // Emotion for the current reply; drives the TTS rate/pitch skew so the voice itself
    // sounds happy or sad.
    @Volatile private var currentCue: EmotionCues.Cue? = null

    // Mouth animation, driven while any utterance plays.
    internal var speaking = false
    private var speakStartMs = 0L
    internal var lastRangeMs: Long? = null

    private var activeTurn = 0
    internal var activeUtterance: String? = null
    private var appliedVoiceName: String? = null
    private var restart: Runnable? = null
    private var stableStop: Runnable? = null
    internal var retryCount = 0
    internal var lastPartialAt = 0L
    internal var speechBeganMs = 0L
    internal var turnCapture: AudioCapture.Session? = null

    /** Streamed-reply queue state for the current turn. */
    private var earlySentences: MutableList<String>? = null
    private var lastQueuedId: String? = null
    private var queueSeq = 0
    private var queueVoiceReady = false
    private var streamEnded = false
    private var turnUsesPiper = false
    private var piperInFlight: String? = null

    var onState: (String) -> Unit = {}
    var onResult: (String) -> Unit = {}
    var onError: (String) -> Unit = {}
    var onLevel: (Float) -> Unit = {}

    /** Text of the current listening window while the user is still talking. */
    var onPartial: (String) -> Unit = {}
    /** While speaking: open-mouth weight the avatar animates (0 closed .. 2 widest). */
    var onMouth: (Int) -> Unit = {}
    var onSpeechDone: () -> Unit = {}
    /** True when any speech (listening preview or full reply) starts, false when it
     *  ends, so the caller can animate the avatar. */
    var onSpeechState: (Boolean) -> Unit = {}
    /** Hands-free session on/off. */
    var onSessionActive: (Boolean) -> Unit = {}

    init {
        // Piper status may arrive off the main thread; deliver it on the main handler.
        PiperVoiceEngine.onStatus = { msg -> mouthHandler.post { onState(msg) } }
    }

    /** Hands-free session gating — see [VoiceSession]. */
    internal val session = VoiceSession()

    internal val mouthHandler = Handler(Looper.getMainLooper())
    private val mouthTick = object : Runnable {
        override fun run() {
            if (!speaking) return
            val now = SystemClock.uptimeMillis()
            val elapsed = now - speakStartMs
            val sinceRange = lastRangeMs?.let { now - it }
            // Mouth weight comes from the time since the engine's last onRangeStart. It stays
            // closed for the first 140 ms; then 0-120 ms after a range gives 1, 120-240 ms gives
            // 2, 240-360 ms gives 1, and later gives 0. With no range callbacks it holds 1 until
            // 450 ms, then cycles 0,1,2,1 in 160 ms steps: at 930 ms, (930-450)/160 = 3, so index
            // 3 gives 1.
            val mouthWeight = 
                if (elapsed < 140) 0 
                else if (sinceRange != null) {
                    when {
                        sinceRange < 120 -> 1
                        sinceRange < 240 -> 2
                        sinceRange < 360 -> 1
                        else -> 0
                    }
                } else {
                    if (elapsed < 450) 1 
                    else listOf(0, 1, 2, 1)[((elapsed - 450) / 160 % 4).toInt()]
                }
            onMouth(mouthWeight)
            // Reposts every 40 ms until mouthStop clears speaking; the check at the top ends the
            // loop.
            mouthHandler.postDelayed(this, 40L)
        }
    }

    internal var lastPartial = ""
    /** Ids of the sentences queued for the current streamed reply, in speaking order. */
    internal val speechQueueIds = ArrayDeque<String>()
    /** Avatar that owns the current queued reply. */
    private var queueAvatar = "girl"
    /** Piper text retained by utterance id, in queue order. */
    private val piperTexts = LinkedHashMap<String, String>()

    private val VOICE_SAMPLES = mapOf(
        "hi" to "\u0928\u092e\u0938\u094d\u0924\u0947! \u092e\u0948\u0902 \u091c\u093e\u0930\u094d\u0935\u093f\u0938 \u0939\u0942\u0901\u0964 \u092e\u0947\u0930\u0940 \u0906\u0935\u093e\u091c\u093c \u0915\u0948\u0938\u0940 \u0932\u0917\u0940?",
        "mr" to "\u0928\u092e\u0938\u094d\u0915\u093e\u0930! \u092e\u0940 \u091c\u093e\u0930\u094d\u0935\u093f\u0938 \u0906\u0939\u0947\u0964",
        "en" to "Hello! I am Nova AI. How does my voice sound?",
        "bn" to "\u09a8\u09ae\u09b8\u09cd\u0995\u09be\u09b0! \u0986\u09ae\u09bf \u099c\u09be\u09b0\u09cd\u09ad\u09bf\u09b8\u0964 \u0986\u09ae\u09be\u09b0 \u09ad\u09af\u09bc\u09c7\u09b8 \u0995\u09c7\u09ae\u09a8 \u09b2\u09be\u0997\u099b\u09c7?",
        "ta" to "\u0bb5\u0ba3\u0b95\u0bcd\u0b95\u0bae\u0bcd! \u0ba8\u0bbe\u0ba9\u0bcd \u0b9c\u0bbe\u0bb0\u0bcd\u0bb5\u0bbf\u0bb8\u0bcd. \u0b8e\u0ba9\u0bcd \u0b95\u0bc1\u0bb0\u0bb2\u0bcd \u0b8e\u0baa\u0bcd\u0baa\u0b9f\u0bbf \u0b87\u0bb0\u0bc1\u0b95\u0bcd\u0b95\u0bbf\u0bb1\u0ba4\u0bc1?",
        "te" to "\u0c28\u0c2e\u0c38\u0c4d\u0c15\u0c3e\u0c30\u0c02! \u0c28\u0c47\u0c28\u0c41 \u0c1c\u0c3e\u0c30\u0c4d\u0c35\u0c3f\u0c38\u0c4d. \u0c28\u0c3e \u0c35\u0c3e\u0c2f\u0c3f\u0c38\u0c4d \u0c0e\u0c32\u0c3e \u0c09\u0c02\u0c26\u0c3f?",
        "gu" to "\u0aa8\u0aae\u0ab8\u0acd\u0aa4\u0ac7! \u0ab9\u0ac1\u0a82 \u0a9c\u0abe\u0ab0\u0acd\u0ab5\u0abf\u0ab8 \u0a9b\u0ac1\u0a82. \u0aae\u0abe\u0ab0\u0acb \u0a85\u0ab5\u0abe\u0a9c \u0a95\u0ac7\u0ab5\u0acb \u0ab2\u0abe\u0a97\u0acd\u0aaf\u0acb?",
        "pa" to "\u0a38\u0a24 \u0a38\u0a4d\u0a30\u0a40 \u0a05\u0a15\u0a3e\u0a32! \u0a2e\u0a48\u0a02 \u0a1c\u0a3e\u0a30\u0a35\u0a3f\u0a38 \u0a39\u0a3e\u0a02\u0964 \u0a2e\u0a47\u0a30\u0a40 \u0a06\u0a35\u0a3e\u0a1c\u0a3c \u0a15\u0a3f\u0a35\u0a47\u0a02 \u0a32\u0a71\u0a17\u0a40?",
        "kn" to "\u0ca8\u0cae\u0cb8\u0ccd\u0c95\u0cbe\u0cb0! \u0ca8\u0cbe\u0ca8\u0cc1 \u0c9c\u0cbe\u0cb0\u0ccd\u0cb5\u0cbf\u0cb8\u0ccd. \u0ca8\u0ca8\u0ccd\u0ca8 \u0ca7\u0ccd\u0cb5\u0ca8\u0cbf \u0cb9\u0cc7\u0c97\u0cbf\u0ca6\u0cc6?",
        "ml" to "\u0d28\u0d2e\u0d38\u0d4d\u0d15\u0d3e\u0d30\u0d02! \u0d1e\u0d3e\u0d7b \u0d1c\u0d3e\u0d7c\u0d35\u0d3f\u0d38\u0d4d \u0d06\u0d23\u0d4d. \u0d0e\u0d28\u0d4d\u0d31\u0d46 \u0d36\u0d2c\u0d4d\u0d26\u0d02 \u0d0e\u0d19\u0d4d\u0d19\u0d28\u0d46\u0d2f\u0d41\u0d23\u0d4d\u0d1f\u0d4d?"
    )

    /** Receives the audio captured during a listening turn (for speaker checks). */
    var onTurnAudio: (FloatArray) -> Unit = {}

    internal fun mouthStart() {
        speaking = true
        speakStartMs = SystemClock.uptimeMillis()
        lastRangeMs = null
        mouthHandler.removeCallbacks(mouthTick)
        mouthHandler.post(mouthTick)
        onSpeechState(true)
    }

    private fun mouthStop() {
        speaking = false
        mouthHandler.removeCallbacks(mouthTick)
        onMouth(0)
        onSpeechState(false)
    }

    private fun cancelRestart() {
        restart?.let { mouthHandler.removeCallbacks(it) }
        restart = null
    }

    internal fun scheduleListening(delayMs: Long = 700L) {
        cancelRestart()
        // The epoch is captured now and checked again when the runnable fires, so a stop or pause
        // in between cancels the restart.
        val epoch = session.epoch
        if (!session.canListen(epoch)) return
        val r = Runnable {
            restart = null
            if (session.canListen(epoch)) startListening()
        }
        restart = r
        mouthHandler.postDelayed(r, delayMs)
    }

    fun enableHandsfree() {
        if (!session.foreground) return
        session.enable()
        onSessionActive(true)
        retryCount = 0
        startListening()
    }

    fun stopSession() {
        // The session is stopped first, so every check made during the cleanup below already sees
        // it stopped.
        session.stop()
        onSessionActive(false)
        cancelRestart()
        pendingSpeak = null
        activeUtterance = null
        resetSpeechQueue()
        stopListening()
        tts?.stop()
        NaturalSpeech.interrupt()
        mouthStop()
    }

    fun pauseSession() {
        // pause comes after stopSession, so the session ends in the paused state rather than the
        // stopped one.
        stopSession()
        session.pause()
    }

    fun resumeSession() {
        session.resume()
    }

    fun beginReply(): Int {
        cancelRestart()
        stopListening()
        activeUtterance = null
        resetSpeechQueue()
        tts?.stop()
        NaturalSpeech.interrupt()
        mouthStop()
        // The emotion cue is cleared so a reply without its own cue does not inherit the previous
        // one.
        currentCue = null
        return session.beginReply()
    }

    fun completeWithoutSpeech(token: Int) {
        // A token the session no longer recognises is ignored; otherwise the mouth stops and
        // listening restarts 700 ms later.
        if (!session.finish(token)) return
        mouthStop(); onSpeechDone(); scheduleListening()
    }

    fun speakReply(avatar: String, text: String, token: Int, cue: EmotionCues.Cue? = null) {
        if (!session.accepts(token)) return
        activeTurn = token
        currentCue = cue
        speakAs(avatar, text)
    }

    fun speakReplyVerbatim(avatar: String, text: String, token: Int) {
        if (!session.accepts(token)) return
        activeTurn = token
        speakVerbatim(avatar, text)
    }

    /** Ends an utterance: "listen-" previews only stop the mouth, queued "jarvis-q-" sentences
     *  advance the streamed reply, and a one-shot reply completes its turn. */
    internal fun finishSpeech(id: String?, error: String? = null) {
        if (id == null) return
        // "listen-" ids are voice previews. They only stop the mouth and never touch a reply turn.
        if (id.startsWith("listen-")) {
            if (id == activeUtterance) activeUtterance = null
            mouthStop()
            if (error != null) onError(error)
            return
        }
        if (id.startsWith("jarvis-q-")) {
            // Ids not in the queue come from a reset or earlier turn; dropping them keeps stale
            // engine callbacks from ending the current reply.
            if (!speechQueueIds.contains(id)) return
            speechQueueIds.remove(id)
            piperTexts.remove(id)
            if (piperInFlight == id) piperInFlight = null
            val lastId = lastQueuedId
            if (error != null) {
                // Any failed sentence abandons the rest of the streamed reply and closes the turn;
                // the sentences already handed to the engine are stopped with it.
                resetSpeechQueue()
                tts?.stop()
                if (id == activeUtterance) activeUtterance = null
                onError(error)
                completeWithoutSpeech(activeTurn)
                return
            }
            // A streamed turn completes only once endSpeechTurn has set streamEnded, this is the
            // last id queued, and nothing remains queued. A sentence that finishes while the
            // stream is still arriving only advances the queue.
            if (streamEnded && id == lastId && speechQueueIds.isEmpty()) {
                if (id == activeUtterance) activeUtterance = null
                completeWithoutSpeech(activeTurn)
            } else if (turnUsesPiper) {
                dispatchPiperSentence()
            }
            return
        }
        if (id != activeUtterance) return
        activeUtterance = null
        if (error != null) onError(error)
        completeWithoutSpeech(activeTurn)
    }

    internal fun cancelStableStop() {
        stableStop?.let { mouthHandler.removeCallbacks(it) }
        stableStop = null
    }

    /** Stops the recognizer once the partial text has stayed unchanged long enough. */
    internal fun armStableStop(generation: Int, r: SpeechRecognizer) {
        cancelStableStop()
        val stop = Runnable {
            stableStop = null
            if (generation != listenGeneration) return@Runnable
            val now = SystemClock.uptimeMillis()
            // Stops only after at least 3 s of speech and 1.6 s with the same partial text. The
            // timer is re-armed on every partial, so it fires 1.7 s after the latest one.
            // lastPartialAt moves only when the text changes, so repeated identical partials still
            // count toward the 1.6 s. If onBeginningOfSpeech never fired, speechBeganMs is 0 and
            // the 3 s condition passes.
            if (lastPartial.isNotBlank() && now - speechBeganMs >= 3000L && now - lastPartialAt >= 1600L) {
                try {
                    r.stopListening()
                } catch (_: Exception) {
                }
            }
        }
        stableStop = stop
        mouthHandler.postDelayed(stop, 1700L)
    }

    private fun ensureRecognizer(): SpeechRecognizer? {
        // A created recognizer is reused. A failed creation is not cached, so the next call tries
        // again.
        recognizer?.let { return it }
        val created = try {
            SpeechRecognizer.createSpeechRecognizer(ctx)
        } catch (_: Exception) {
            return null
        }
        recognizer = created
        return created
    }

    fun warmUp() {
        if (session.foreground) ensureRecognizer()
    }

    internal fun destroyRecognizer() {
        cancelStableStop()
        val r = recognizer
        // The field is cleared before cancel and destroy, so even if they throw, the next
        // ensureRecognizer builds a fresh recognizer.
        recognizer = null
        try {
            r?.cancel()
            r?.destroy()
        } catch (_: Exception) {
        }
    }

    private fun resetSpeechQueue() {
        speechQueueIds.clear()
        lastQueuedId = null
        streamEnded = false
        queueVoiceReady = false
        earlySentences = null
        turnUsesPiper = false
        piperTexts.clear()
        piperInFlight = null
    }

    fun initTts() {
        if (tts != null) return
        tts = TextToSpeech(ctx) { status ->
            ttsReady = status == TextToSpeech.SUCCESS
            if (ttsReady) {
                // tts is assigned only after the constructor returns, and shutdown may have
                // cleared it; in either case there is no engine to configure.
                val engine = tts ?: return@TextToSpeech

                // Try Hindi (India) first, then English (India), then the device default.
                var langResult = engine.setLanguage(Locale.forLanguageTag("hi-IN"))

                if (langResult == TextToSpeech.LANG_MISSING_DATA || langResult == TextToSpeech.LANG_NOT_SUPPORTED) {
                    langResult = engine.setLanguage(Locale.forLanguageTag("en-IN"))
                    if (langResult == TextToSpeech.LANG_MISSING_DATA || langResult == TextToSpeech.LANG_NOT_SUPPORTED) {
                        engine.setLanguage(Locale.getDefault())
                    }
                }

                engine.setOnUtteranceProgressListener(TtsProgressListener(this@SpeechEngine))
                // Drain order: the one-shot reply first, then the deferred action, then the
                // streamed sentences in arrival order.
                // The reply keeps its emotion cue, and a verbatim sample its own locale.
                pendingSpeak?.let { (avatar, text, token) ->
                    pendingSpeak = null
                    if (pendingVerbatim) speakReplyVerbatim(avatar, text, token) else speakReply(avatar, text, token, currentCue)
                }
                pendingAfterInit?.let { pendingAfterInit = null; it() }
                // Streamed sentences queued before the engine finished initializing speak
                // now, in arrival order. If the stream already ended and nothing got
                // queued, finish the turn here.
                earlySentences?.let { queued ->
                    earlySentences = null
                    queued.forEach { speakSentence(it) }
                    if (streamEnded && speechQueueIds.isEmpty()) completeWithoutSpeech(activeTurn)
                }
            } else {
                onError("Bolne ka engine is phone par available nahi.")
                // The failed engine is dropped, so the next reply starts a new one instead of
                // waiting on this one.
                tts?.shutdown(); tts = null
                // Without an engine, any turn that was waiting to speak is completed here so the
                // session does not stay stuck in it.
                pendingSpeak?.let { completeWithoutSpeech(it.third) }
                pendingSpeak = null
                pendingAfterInit = null
                earlySentences?.let {
                    earlySentences = null
                    completeWithoutSpeech(activeTurn)
                }
            }
        }
    }

    /** The pinned reply language wins; otherwise the locale is detected from the text's script. */
    private fun targetLocaleFor(text: String): Locale {
        val replyLanguage = ctx.getSharedPreferences("jarvis2", Context.MODE_PRIVATE).getString("reply_lang", null)
        return if (replyLanguage != null) {
            Locale.forLanguageTag(LangSwitch.voiceLocaleFor(replyLanguage))
        } else {
            detectLocale(text)
        }
    }

    /** Dual-gender: classify a TTS voice's gender from its name.
     *  Returns 1 for female, -1 for male, 0 when the name gives no hint. */
    internal fun genderOf(name: String): Int {
        val lower = name.lowercase(Locale.ROOT)
        // "female" must be tested first, because it also contains "male".
        if (lower.contains("female")) return 1
        if (lower.contains("male")) return -1
        // A lone "f" / "m" token; the non-letter boundary avoids matching arbitrary words.
        if (Regex("(^|[^a-z])f([^a-z]|$)").containsMatchIn(lower)) return 1
        if (Regex("(^|[^a-z])m([^a-z]|$)").containsMatchIn(lower)) return -1
        return 0
    }

    /** Pick the installed voice for [locale] that matches the avatar's gender
     *  (girl→female, boy→male). A voice pinned for this language wins if still
     *  installed; the picked voice is remembered as the avatar's last voice. */
    private fun resolveVoice(avatar: String, locale: Locale): Voice? {
        val engine = tts ?: return null
        val p = ctx.getSharedPreferences("jarvis2", Context.MODE_PRIVATE)
        val wantGender = if (avatar == "boy") -1 else 1
        val pinKey = if (avatar == "boy") "voice_boy" else "voice_girl"
        val all = engine.voices?.filter { speakable(it) }.orEmpty()
        val languagePinKey = "${pinKey}_${locale.language}"
        var pinned = p.getString(languagePinKey, null)
        if (pinned == null) {
            // A language-less pin carries over when it is a voice of this language.
            val legacy = p.getString(pinKey, null)
            // A pin saved without a language moves to the per-language key, but only when that
            // voice is of this language.
            val legacyVoice = all.firstOrNull { it.name == legacy }
            if (legacyVoice != null && legacyVoice.locale.language == locale.language) {
                p.edit().putString(languagePinKey, legacy).apply()
                pinned = legacy
            }
        }
        val pinnedVoice = all.firstOrNull { it.name == pinned }
        if (pinnedVoice != null && pinnedVoice.locale.language == locale.language) return pinnedVoice

        var cands = all.filter { v ->
            v.locale.language == locale.language
        }
        if (cands.isEmpty()) return null

        val prefer = cands.filter { genderOf(it.name) == wantGender }
        if (prefer.isNotEmpty()) cands = prefer
        else if (avatar == "boy") {
            // The boy must never borrow the girl's exact voice just because the engine
            // lacks an advertised male identity. If any alternative exists, use it.
            val girlPinKey = "voice_girl_${locale.language}"
            val girl = p.getString(girlPinKey, null) ?: p.getString("voice_girl", null)
            // Falls back to the full list when the girl's voice is the only one left.
            cands = cands.filter { it.name != girl }.ifEmpty { cands }
        }

        // Hindi prefers Google's hi-in-x family, then higher quality, then name.
        if (locale.language == "hi") {
            // For Hindi: googleRank 0 first, then higher quality, then name alphabetically.
            cands = cands.sortedWith(
                compareBy<Voice>({ googleRank(it) })
                    .thenByDescending { it.quality }
                    .thenBy { it.name }
            )
        } else {
            cands = cands.sortedByDescending { it.quality }
        }

        // Prefers a voice from the locale's own country (IN for hi-IN), otherwise the best-ranked
        // voice.
        val picked = cands.firstOrNull { it.locale.country == locale.country } ?: cands.first()
        val id = if (avatar == "boy") "boy" else "girl"
        p.edit()
            .putString("last_voice_${id}_${locale.language}",picked.name)
            .apply()
        return picked
    }

    /** 0 for Google's `hi-in-x-*` family or any voice named "google", 1 otherwise. */
    private fun googleRank(v: Voice): Int {
        val name = v.name.lowercase(Locale.ROOT)
        return if (name.startsWith("hi-in-x") || "google" in name) 0 else 1
    }

    /** User-tunable TTS speed, default 1.0. */
    internal fun userSpeed(): Float =
        ctx.getSharedPreferences("jarvis2", Context.MODE_PRIVATE).getFloat("voice_speed", 1.0f)

    /** User-tunable volume, default 1.0, applied per utterance. */
    internal fun userVolume(): Float =
        ctx.getSharedPreferences("jarvis2", Context.MODE_PRIVATE).getFloat("voice_volume", 1.0f)

    private fun speakParams(): Bundle =
        Bundle().apply { putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, userVolume()) }

    /** Per-avatar character: boy speaks slightly lower pitch and steadier; girl a
     *  touch livelier. */
    internal fun applyAvatarTuning(avatar: String) {
        val engine = tts ?: return
        // Emotion skews the prosody per reply through the cue's rate and pitch factors.
        val rate = userSpeed() * EmotionCues.rateFactor(currentCue)
        val emo = EmotionCues.pitchFactor(currentCue)
        if (avatar == "boy") {
            engine.setPitch(0.85f * emo)
            engine.setSpeechRate(0.95f * rate)
        } else {
            engine.setPitch(1.05f * emo)
            engine.setSpeechRate(0.97f * rate)
        }
    }

    /** [appliedVoiceName] tracks the voice currently set on the engine, so re-applying the
     *  same one (every sentence in a streamed reply) is a cheap no-op. Cleared on shutdown. */
    private fun applyVoice(voice: Voice): Boolean {
        val engine = tts ?: return false
        // Skips setVoice when the same voice is already bound. This only holds while
        // appliedVoiceName matches what the engine really has.
        if (voice.name == appliedVoiceName) return true      // same voice → no rebind
        if (engine.setVoice(voice) == TextToSpeech.ERROR) return false
        appliedVoiceName = voice.name
        return true
    }

    fun speakAs(avatar: String, rawText: String) {
        speakInternal(avatar, rawText, null)
    }

    /** Speaks the sample in the locale detected from its own script rather than the
     *  pinned reply language, using the given avatar's voice. */
    fun speakVerbatim(avatar: String, rawText: String) {
        val clean = sanitizeForSpeech(rawText)
        if (clean.isBlank()) return
        speakInternal(avatar, rawText, detectLocale(clean))
    }

    private fun speakInternal(avatar: String, rawText: String, forced: Locale?) {
        val text = sanitizeForSpeech(rawText)
        if (text.isBlank()) return
        // A direct call with no accepted turn (speak, speakAs) opens its own reply turn so it gets
        // a token.
        if (!session.accepts(activeTurn)) activeTurn = session.beginReply()
        if (NaturalSpeech.shouldSpeak(ctx, avatar, text)) {
            if (NaturalSpeech.turnUsesNeural(ctx, avatar)) {
                NaturalSpeech.prepareBackup(ctx, avatar)
                speakPiperOneShot(avatar, text)
                return
            }
            PiperVoiceEngine.ensureAsync(ctx, avatar)
        }
        speakInternalAndroid(avatar, text, forced)
    }

    /** Speaks a whole reply with the natural (Piper) voice; if that fails, this reply
     *  falls back to the phone's Android voice. */
    private fun speakPiperOneShot(avatar: String, text: String) {
        if (!session.beginSpeech(activeTurn)) return
        stopListening()
        val id = "jarvis-${System.nanoTime()}"; activeUtterance = id
        NaturalSpeech.speak(ctx, avatar, text,
            onStarted = {
                mouthHandler.post { if (activeUtterance == id) mouthStart() }
            },
            onDone = { ok ->
                mouthHandler.post {
                    if (activeUtterance != id) return@post
                    if (ok) finishSpeech(id)
                    else {
                        // The Piper utterance is dropped before retrying with the Android voice,
                        // so a late Piper callback for this id is ignored.
                        if (activeUtterance == id) activeUtterance = null; NaturalSpeech.interrupt()
                        onState(PersonaGender.say(PersonaGender.isGirl(ctx),
                            "Natural awaaz abhi nahi chali - is baar phone ki awaaz mein bol rahi hoon.",
                            "Natural awaaz abhi nahi chali - is baar phone ki awaaz mein bol raha hoon."))
                        speakInternalAndroid(avatar, text, null)
                    }
                }
            },
            onNotice = { msg -> mouthHandler.post { onState(msg) } })
    }

    private fun speakInternalAndroid(avatar: String, rawText: String, forced: Locale?) {
        val text = sanitizeForSpeech(rawText).ifBlank { return }
        if (!session.accepts(activeTurn)) activeTurn = session.beginReply()
        val engine = tts
        if (!ttsReady || engine == null) {
            // Only one reply can wait for init; a later call replaces an earlier one.
            pendingSpeak = Triple(avatar, text, activeTurn); pendingVerbatim = forced != null
            initTts()
            onState("Voice engine taiyaar ho raha hai...")
            return
        }

        val locale = forced ?: targetLocaleFor(text)
        var voice = resolveVoice(avatar, locale)
        var usedFallback = false
        if (voice == null) {
            val local = engine.voices?.filter { speakable(it) }.orEmpty()
            // Devanagari-script languages fall back to an installed Hindi voice; otherwise
            // English, then any offline voice.
            val fallbackLanguage = if (locale.language in setOf("hi", "mr", "ne", "sa","kok","mai","bho","sd")) "hi" else "en"
            val fb = (if (fallbackLanguage == "hi")
                local.firstOrNull { it.locale.language == "hi" }
            else null) ?: local.firstOrNull { it.locale.language == "en" } ?: local.firstOrNull()
            if (fb == null) {
                onState("Is bhasha ki offline voice phone mein nahi hai; jawab text mein padh lo.")
                completeWithoutSpeech(activeTurn)
                return
            }
            voice = fb
            usedFallback = true
        }
        if (usedFallback) {
            // Say which voice is actually playing, not the requested one.
            val isHi = voice.locale.language == "hi"
            onState(PersonaGender.say(PersonaGender.isGirl(ctx),
                "Is bhasha ki voice nahi hai - ${if (isHi) "Hindi" else "English"} voice mein bol rahi hoon.",
                "Is bhasha ki voice nahi hai - ${if (isHi) "Hindi" else "English"} voice mein bol raha hoon."))
        }
        if (!applyVoice(voice)) {
            onState("Ye voice set nahi ho paayi; jawab text mein padh lo.")
            completeWithoutSpeech(activeTurn)
            return
        }
        applyAvatarTuning(avatar)

        // The voice is resolved before the session enters speaking. The mic stops before playback
        // so the recognizer does not hear the reply.
        if (!session.beginSpeech(activeTurn)) return
        stopListening()
        val id = "jarvis-${System.nanoTime()}"
        activeUtterance = id
        if (engine.speak(text, TextToSpeech.QUEUE_FLUSH, speakParams(), id) == TextToSpeech.ERROR) {
            finishSpeech(id, "Awaaz ka engine abhi jawab nahi de raha.")
        }
    }

    /** Starts a streamed reply: sentences then arrive through [enqueueSentence] and the
     *  turn closes with [endSpeechTurn]. */
    fun beginSpeechTurn(avatar: String, token: Int, cue: EmotionCues.Cue? = null) {
        if (!session.accepts(token)) return
        activeTurn = token
        queueAvatar = avatar
        currentCue = cue
        resetSpeechQueue()
        turnUsesPiper = NaturalSpeech.turnUsesNeural(ctx, avatar)
        NaturalSpeech.prepareBackup(ctx, avatar)
        if (!turnUsesPiper && (!ttsReady || tts == null)) {
            initTts()
            onState("Voice engine taiyaar ho raha hai...")
        }
    }

    fun enqueueSentence(sentence: String, token: Int) {
        if (!session.accepts(token) || token != activeTurn) return
        if (!turnUsesPiper && (!ttsReady || tts == null)) {
            // Held until the Android engine is ready; initTts speaks them in order.
            val queued = earlySentences ?: mutableListOf<String>().also { earlySentences = it }
            queued.add(sentence)
            initTts()
            return
        }
        // While sentences are still being held, newer ones join the hold rather than speaking
        // ahead of them.
        earlySentences?.let {
            it.add(sentence)
            return
        }
        speakSentence(sentence)
    }

    private var streamedTurn = -1
    private var streamedUpTo = 0
    private var streamedText = ""

    /** Streamed reply: gets the whole answer so far after each delta and queues, for [token]'s
     *  turn, only the sentences completed since the last call; [endSpeechTurn] speaks the rest. */
    fun enqueueStreamingReply(avatar: String, textSoFar: String, token: Int) {
        if (token != streamedTurn) { streamedTurn = token; streamedUpTo = 0 }
        streamedText = textSoFar
        val end = textSoFar.indexOfLast { it in ".!?\n\u0964" } + 1
        if (end <= streamedUpTo) return
        textSoFar.substring(streamedUpTo, end).split(Regex("(?<=[.!?\n\u0964])"))
            .map { it.trim() }.filter { it.isNotEmpty() }.forEach { enqueueSentence(it, token) }
        streamedUpTo = end
    }

    /** Strips symbols, emoji and markdown marks so the engine does not read them aloud. */
    internal fun sanitizeForSpeech(text: String): String {
        // \p{So} covers emoji and other symbols, and U+FE0F is the emoji variation selector.
        // "**Hi** 👋" becomes "Hi".
        val noSymbols = Regex("[\\p{So}\\uFE0F]").replace(text, " ")
        val noMarks = Regex("[*#_`>~|\u2022\u25aa\u25e6\u2605\u2606\u2192\u2190\u2191\u2193]").replace(noSymbols, " ")
        return Regex("\\s+").replace(noMarks, " ").trim()
    }

    private fun speakSentence(sentenceRaw: String) {
        val text = sanitizeForSpeech(sentenceRaw)
        if (text.isBlank()) return
        if (turnUsesPiper) {
            speakSentencePiper(text)
            return
        }
        speakSentenceAndroid(text)
    }

    private fun speakSentencePiper(sentence: String) {
        if (speechQueueIds.isEmpty()) {
            if (!session.beginSpeech(activeTurn)) return
            stopListening()
        }
        // queueSeq is never reset, so ids stay unique across turns. The "jarvis-q-" prefix is what
        // sends completions to the queue branch of finishSpeech.
        val id = "jarvis-q-${queueSeq++}-${System.nanoTime()}"
        speechQueueIds.add(id)
        lastQueuedId = id
        piperTexts[id] = sentence
        dispatchPiperSentence()
    }

    /** Sends the next queued sentence to Piper, one at a time; a sentence Piper cannot
     *  speak goes to the Android voice instead. */
    private fun dispatchPiperSentence() {
        // Piper gets one sentence at a time. piperInFlight blocks a second dispatch, and
        // finishSpeech clears it and calls back here for the next one. LinkedHashMap keeps
        // insertion order, so the first entry is the oldest sentence.
        if (!turnUsesPiper || piperInFlight != null) return
        val entry = piperTexts.entries.firstOrNull() ?: return
        val id = entry.key
        val sentence = entry.value
        piperInFlight = id
        activeUtterance = id
        if (!NaturalSpeech.shouldSpeak(ctx, queueAvatar, sentence)) {
            speakQueuedAndroid(id, sentence)
            return
        }
        NaturalSpeech.speak(ctx, queueAvatar, sentence, EmotionCues.rateFactor(currentCue), EmotionCues.volumeFactor(currentCue),
            {
                mouthHandler.post {
                    // Checks both the in-flight id and queue membership, so callbacks from a
                    // sentence dropped by a reset or a new turn do nothing.
                    if (piperInFlight == id && speechQueueIds.contains(id)) mouthStart()
                }
            },
            { ok ->
                mouthHandler.post {
                    if (piperInFlight == id && speechQueueIds.contains(id)) {
                        if (ok) finishSpeech(id)
                        else {
                            onState(PersonaGender.say(PersonaGender.isGirl(ctx),
                                "Natural awaaz abhi nahi chali - is line ke liye phone ki awaaz mein bol rahi hoon.",
                                "Natural awaaz abhi nahi chali - is line ke liye phone ki awaaz mein bol raha hoon."))
                            // Only this sentence moves to the Android voice; the turn keeps using
                            // Piper for the next one.
                            speakQueuedAndroid(id, sentence)
                        }
                    }
                }
            }, { msg -> mouthHandler.post { onState(msg) } })
    }

    private fun speakQueuedAndroid(id: String, sentence: String) {
        if (!speechQueueIds.contains(id) || piperInFlight != id) return
        val engine = tts
        if (ttsReady && engine != null) {
            val locale = detectLocale(sentence)
            val local = engine.voices?.filter { speakable(it) }.orEmpty()
            val voice = resolveVoice(queueAvatar, locale)
                ?: local.firstOrNull { it.locale.language == locale.language }
                ?: local.firstOrNull()
            if (voice != null && applyVoice(voice)) {
                applyAvatarTuning(queueAvatar)
                // The utterance reuses the queued id, so the engine's onDone goes back through
                // finishSpeech and advances the Piper queue.
                if (engine.speak(sentence, TextToSpeech.QUEUE_FLUSH, speakParams(), id) == TextToSpeech.ERROR) {
                    finishSpeech(id, "Phone ki voice engine abhi jawab nahi de rahi.")
                }
                return
            }
            finishSpeech(id, "Phone ki offline voice available nahi; jawab text mein hai.")
            return
        }
        // Single slot: a later deferred action replaces this one.
        pendingAfterInit = { speakQueuedAndroid(id, sentence) }
        initTts()
    }

    private fun speakSentenceAndroid(sentenceRaw: String) {
        val text = sanitizeForSpeech(sentenceRaw)
        if (text.isBlank()) return
        val engine = tts ?: return
        // The voice is chosen from the first sentence and kept for the whole streamed reply; later
        // sentences reuse it.
        if (!queueVoiceReady) {
            // The voice is chosen once per streamed reply, from its first sentence.
            val locale = targetLocaleFor(text)
            var voice = resolveVoice(queueAvatar, locale)
            if (voice == null) {
                val local = engine.voices?.filter { speakable(it) }.orEmpty()
                voice = (if (locale.language in setOf("hi", "mr", "ne", "sa", "kok", "mai", "bho", "sd"))
                    local.firstOrNull { it.locale.language == "hi" }
                else null) ?: local.firstOrNull { it.locale.language == "en" } ?: local.firstOrNull()
            }
            if (voice == null) {
                onState("Is bhasha ki offline voice phone mein nahi hai; jawab text mein padh lo.")
                streamEnded = true
                resetSpeechQueue()
                completeWithoutSpeech(activeTurn)
                return
            }
            if (!applyVoice(voice)) {
                onState("Ye voice set nahi ho paayi; jawab text mein padh lo.")
                streamEnded = true
                resetSpeechQueue()
                completeWithoutSpeech(activeTurn)
                return
            }
            applyAvatarTuning(queueAvatar)
            queueVoiceReady = true
        }
        if (speechQueueIds.isEmpty()) {
            if (!session.beginSpeech(activeTurn)) return
            stopListening()
        }
        val id = "jarvis-q-${queueSeq++}-${System.nanoTime()}"
        speechQueueIds.add(id)
        lastQueuedId = id
        activeUtterance = id
        // The first sentence of a streamed reply flushes anything still playing, such as a voice
        // preview. Later sentences append behind it. With one queued id the mode is QUEUE_FLUSH;
        // with two or more it is QUEUE_ADD.
        val mode = if (speechQueueIds.size != 1) TextToSpeech.QUEUE_ADD else TextToSpeech.QUEUE_FLUSH
        if (engine.speak(text, mode, speakParams(), id) == TextToSpeech.ERROR) {
            finishSpeech(id, "Awaaz ka engine abhi jawab nahi de raha.")
        }
    }

    fun endSpeechTurn(token: Int) {
        if (token != activeTurn) return
        // A streamed answer's last words without a sentence end.
        if (token == streamedTurn && streamedUpTo < streamedText.length) {
            val rest = streamedText.substring(streamedUpTo).trim()
            streamedUpTo = streamedText.length
            if (rest.isNotEmpty()) enqueueSentence(rest, token)
        }
        streamEnded = true
        // Held sentences still exist, so initTts will speak them and finish the turn.
        if (earlySentences != null) return
        // Nothing was ever queued, so there is no onDone to end the turn; it completes here.
        if (speechQueueIds.isEmpty()) completeWithoutSpeech(token)
    }

    /** Locale of the first Indic script found in [text]; Indian English otherwise. */
    private fun detectLocale(text: String): Locale {
        // The first character in a listed Indic block decides the locale: in "OK नमस्ते" the Latin
        // letters are skipped and Devanagari gives hi-IN. Blocks not listed here are skipped.
        for (ch in text) {
            val tag = when (ch) {
                in '\u0900' until '\u0980' -> "hi-IN"
                in '\u0980' until '\u0a00' -> "bn-IN"
                in '\u0a00' until '\u0a80' -> "pa-IN"
                in '\u0a80' until '\u0b00' -> "gu-IN"
                in '\u0b80' until '\u0c00' -> "ta-IN"
                in '\u0c00' until '\u0c80' -> "te-IN"
                in '\u0c80' until '\u0d00' -> "kn-IN"
                in '\u0d00' until '\u0d80' -> "ml-IN"
                else -> null
            }
            if (tag != null) return Locale.forLanguageTag(tag)
        }
        return Locale.forLanguageTag("en-IN")
    }

    fun speak(text: String) {
        speakAs("girl", text)
    }

    /** True for voices that can speak without a network connection. */
    private fun speakable(v: Voice): Boolean {
        if (v.isNetworkConnectionRequired) return false
        // A voice with no feature set counts as offline unless it reports needing the network.
        val features = v.features ?: return true
        return features.contains("embeddedTts") || !features.contains("networkTts")
    }

    fun installedVoices(): List<String> =
        tts?.voices?.filter { speakable(it) }?.map { it.name }?.sorted() ?: emptyList()

    fun installedVoiceLanguages(): Map<String, String> =
        tts?.voices?.filter { speakable(it) }?.associate { it.name to it.locale.toLanguageTag() } ?: emptyMap()

    fun installedVoicesDetailed(): List<VoiceInfo> =
        tts?.voices?.filter { speakable(it) }?.map {
            VoiceInfo(it.name, it.locale.toLanguageTag(), it.quality, genderOf(it.name))
        } ?: emptyList()

    fun sampleFor(voiceName: String): String? {
        val voice = tts?.voices?.firstOrNull { it.name == voiceName } ?: return null
        val language = voice.locale?.language ?: return null
        // The sample is keyed by the voice's language code; languages without a sample give null.
        return VOICE_SAMPLES[language]
    }

    /** Previews a specific installed voice with [text]. */
    fun speakWithVoice(voiceName: String, text: String) {
        val engine = tts
        if (ttsReady && engine != null) {
            val voice = engine.voices?.firstOrNull { it.name == voiceName && speakable(it) }
            if (voice == null) {
                onError("Ye offline voice is phone par available nahi.")
                return
            }
            if (engine.setVoice(voice) == TextToSpeech.ERROR) {
                onError("Ye voice set nahi ho paayi.")
                return
            }
            // Keeps the applyVoice cache in step with a voice set directly here.
            appliedVoiceName = voice.name
            tts?.stop()
            NaturalSpeech.interrupt()
            val id = "listen-${System.nanoTime()}"
            activeUtterance = id
            if (engine.speak(text, TextToSpeech.QUEUE_FLUSH, speakParams(), id) == TextToSpeech.ERROR) {
                finishSpeech(id, "Awaaz ka engine abhi jawab nahi de raha.")
            }
            return
        }
        onState("Voice engine taiyaar ho raha hai...")
        pendingAfterInit = { speakWithVoice(voiceName, text) }
        initTts()
    }

    fun startListening() {
        if (!SpeechRecognizer.isRecognitionAvailable(ctx)) {
            stopSession()
            onError("Is phone par speech recognition available nahi. Abhi type karo.")
            return
        }
        if (!session.foreground || session.awaitingReply || session.speaking) return
        stopListening()
        val captureUnsupported = ctx.getSharedPreferences("jarvis2", Context.MODE_PRIVATE).getBoolean("turn_capture_unsupported", false)
        // Turn audio is only captured for an enrolled speaker on a device not flagged as
        // unsupported. A capture that fails to start leaves null.
        turnCapture = if (captureUnsupported || !SpeakerID.isEnrolled(ctx)) null
        else AudioCapture.Session().takeIf { it.start() }
        // Read after stopListening, which bumps listenGeneration. Every callback and timer of this
        // listening window compares against this value, so anything from an earlier window is
        // ignored.
        val generation = listenGeneration
        val r = ensureRecognizer()
        if (r == null) {
            stopSession()
            onError("Mic shuru nahi ho paaya. Dobara mic dabao.")
            return
        }
        r.setRecognitionListener(RecognizerCallback(generation, this, r))
        try {
            val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            val prefs = ctx.getSharedPreferences("jarvis2", Context.MODE_PRIVATE)
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "hi-IN")
            val pinned = prefs.getString("reply_lang", null)?.let { LangSwitch.voiceLocaleFor(it) }
            // hi-IN is always the primary language, so it is removed from the extras along with
            // duplicates. A pinned ta-IN gives [en-IN, mr-IN, ta-IN]; a pinned hi-IN adds nothing.
            val additional = (listOf("hi-IN", "en-IN", "mr-IN") + listOfNotNull(pinned))
                .distinct()
                .filter { it != "hi-IN" }
            intent.putExtra("android.speech.extra.ADDITIONAL_LANGUAGES", additional.toTypedArray())
            intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
            intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_MINIMUM_LENGTH_MILLIS, 2000)
            intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 1800)
            intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, 1400)
            r.startListening(intent)
        } catch (_: Exception) {
            destroyRecognizer()
            stopSession()
            onError("Mic shuru nahi ho paaya. Dobara mic dabao.")
        }
    }

    fun stopListening() {
        listenGeneration++
        cancelStableStop()
        val capture = turnCapture
        turnCapture = null
        if (capture != null) {
            // Hand the captured turn audio over off the main thread.
            val thread = Thread {
                val pcm = try {
                    capture.stopAndTake()
                } catch (_: Exception) {
                    null
                }
                if (pcm != null) {
                    try {
                        onTurnAudio(pcm)
                    } catch (_: Exception) {
                    }
                }
            }
            thread.isDaemon = true
            thread.start()
        }
        try {
            recognizer?.cancel()
        } catch (_: Exception) {
        }
        // Resets the level meter, since no more rms callbacks will arrive for this window.
        onLevel(0f)
    }

    fun shutdown() {
        stopSession()
        session.pause()
        destroyRecognizer()
        try {
            tts?.shutdown()
        } catch (_: Exception) {
        }
        tts = null
        ttsReady = false
        // A new engine starts with no voice bound, so the cache has to be forgotten.
        appliedVoiceName = null
        pendingAfterInit = null
    }

    data class VoiceInfo(
        val name: String,
        val langTag: String,
        val quality: Int,
        val gender: Int,
    )
}
