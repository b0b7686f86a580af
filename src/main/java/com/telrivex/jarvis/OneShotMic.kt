/*
 * Runs one speech-recognition session per start call and forwards the platform listener's events
 * to caller-assigned callbacks. start checks availability, tears down any earlier recognizer,
 * creates and registers a fresh one, then launches listening. recog holds the live recognizer, and
 * listening mirrors whether the engine reported readiness. Results, errors and launch failures
 * release the recognizer and then report through onEnd, while stop releases it without calling
 * onEnd.
 */
package com.telrivex.jarvis

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer

/**
 * One-shot speech listener built on [SpeechRecognizer], reporting through callbacks.
 */
class OneShotMic(private val ctx: Context) {

    private var recog: SpeechRecognizer? = null
    /**
     * Becomes true only in onReadyForSpeech and false on results, errors or stop.
     */
    var listening = false
        private set

    /**
     * The listener reads these properties at each event, so reassigning a callback mid-session
     * takes effect on the next event.
     */
    var onPartial: (String) -> Unit = {}
    var onFinal: (String) -> Unit = {}
    var onLevel: (Float) -> Unit = {}        // 0f..1f while speaking
    var onState: (String) -> Unit = {}
    /** called on end with an error message, or null on a clean end */
    var onEnd: (String?) -> Unit = {}

    /** Begin a single utterance. Must be called on the main thread. */
    fun start(): Boolean {
        // No recognizer is created on this path; the caller gets the reason through onEnd and a
        // false return.
        if (!SpeechRecognizer.isRecognitionAvailable(ctx)) {
            onEnd("Is phone par speech recognition available nahi.")
            return false
        }
        // Stopping first keeps at most one recognizer alive per instance.
        stop() // clean any prior run
        val r = try { SpeechRecognizer.createSpeechRecognizer(ctx) } catch (e: Exception) {
            onEnd("Mic shuru nahi ho paaya. Dobara dabao."); return false
        }
        recog = r
        r.setRecognitionListener(object : RecognitionListener {
            override fun onReadyForSpeech(params: Bundle?) {
                listening = true
                onState(PersonaGender.statusListening(PersonaGender.isGirl(ctx)))
            }
            override fun onBeginningOfSpeech() {}
            override fun onRmsChanged(rmsdB: Float) {
                // Maps about -2..10 dB onto 0..1: 4 dB gives 0.5, and values outside that range
                // clamp to the ends.
                onLevel(((rmsdB + 2f) / 12f).coerceIn(0f, 1f))
            }
            override fun onBufferReceived(buffer: ByteArray?) {}
            override fun onEndOfSpeech() {
                onLevel(0f)
                onState(PersonaGender.say(PersonaGender.isGirl(ctx), "Shabd pehchan rahi hoon...", "Shabd pehchan raha hoon..."))
            }
            override fun onError(error: Int) {
                // The recognizer is released before onEnd, so a handler that calls start again
                // begins with no stale instance.
                listening = false; onLevel(0f); cleanup()
                onEnd(when (error) {
                    SpeechRecognizer.ERROR_NO_MATCH -> "Kuch samajh nahi aaya. Dobara bolo."
                    SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> "Kuch sunai nahi diya."
                    SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> "Mic busy hai. Ek second ruk kar dabao."
                    SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "Mic ki permission nahi hai."
                    else -> "Mic abhi available nahi."
                })
            }
            override fun onResults(results: Bundle?) {
                listening = false; onLevel(0f)
                // Only the top hypothesis is used; a null bundle or empty list gives an empty
                // string.
                val txt = results
                    ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                    ?.firstOrNull().orEmpty()
                cleanup()
                // A blank result is reported like a no-match error, and on success onFinal runs
                // before onEnd(null).
                if (txt.isBlank()) onEnd("Kuch samajh nahi aaya. Dobara bolo.")
                else { onFinal(txt); onEnd(null) }
            }
            override fun onPartialResults(partialResults: Bundle?) {
                val t = partialResults
                    ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                    ?.firstOrNull().orEmpty()
                if (t.isNotBlank()) onPartial(t)
            }
            override fun onEvent(eventType: Int, params: Bundle?) {}
        })
        return try {
            r.startListening(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                // hi-IN is the primary language; en-IN is passed as an additional locale.
                putExtra(RecognizerIntent.EXTRA_LANGUAGE, "hi-IN")
                // Also follow the selected reply language, if one is set.
                val appLang = ctx.getSharedPreferences("jarvis2", Context.MODE_PRIVATE)
                    .getString("reply_lang", null)
                val appLocale = appLang?.let { LangSwitch.voiceLocaleFor(it) }
                // en-IN is always an extra language; the reply-language locale is added when set,
                // then duplicates are removed and hi-IN is excluded. For example, a locale of
                // hi-IN leaves only [en-IN].
                putExtra("android.speech.extra.ADDITIONAL_LANGUAGES",
                    (listOf("en-IN") + listOfNotNull(appLocale))
                        .distinct().filter { it != "hi-IN" }.toTypedArray())
                putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
            })
            // True means listening was requested; the transcript arrives later through the
            // callbacks.
            true
        } catch (e: Exception) {
            cleanup(); onEnd("Mic shuru nahi ho paaya. Dobara dabao."); false
        }
    }

    fun stop() {
        try { recog?.stopListening() } catch (_: Exception) {}
        cleanup()
        // onLevel(0f) fires only if a session had reached readiness; onEnd is not called here.
        if (listening) { listening = false; onLevel(0f) }
    }

    /**
     * With recog already null this does nothing, so stop and the listener can both call it.
     */
    private fun cleanup() {
        try { recog?.destroy() } catch (_: Exception) {}
        recog = null
    }
}
