/*
 * Relays Android speech-recognizer callbacks into the shared SpeechEngine. Each callback first
 * checks that its own generation still equals speechEngine.listenGeneration, so events from a
 * recognizer that has been replaced are ignored. Partial text is cached in lastPartial and arms
 * the stable-result stop. A final result, or an error that arrives after some partial text, hands
 * that text to onResult and stops listening. Other errors either schedule listening again or end
 * the session and report a message through onError.
 */
package com.telrivex.jarvis

import android.content.Context
import android.os.Bundle
import android.os.SystemClock
import android.speech.RecognitionListener
import android.speech.SpeechRecognizer

internal class RecognizerCallback(
    private val generation: Int,
    private val speechEngine: SpeechEngine,
    private val recognizer: SpeechRecognizer
) : RecognitionListener {

    override fun onReadyForSpeech(params: Bundle?) {
        if (generation != speechEngine.listenGeneration) return
        speechEngine.onState.invoke(PersonaGender.statusListening(PersonaGender.isGirl(speechEngine.ctx)))
    }

    override fun onBeginningOfSpeech() {
        if (generation != speechEngine.listenGeneration) return
        speechEngine.speechBeganMs = SystemClock.uptimeMillis()
        // A fresh utterance: any old partial text is stale.
        speechEngine.lastPartial = ""
        speechEngine.lastPartialAt = 0L
    }

    override fun onRmsChanged(rmsdB: Float) {
        if (generation != speechEngine.listenGeneration) return
        // Maps roughly -2..10 dB onto a 0..1 level and clamps anything outside that range; for
        // example, 4 dB gives (4+2)/12 = 0.5.
        speechEngine.onLevel.invoke(((rmsdB + 2f) / 12f).coerceIn(0f, 1f))
    }

    override fun onEndOfSpeech() {
        if (generation != speechEngine.listenGeneration) return
        speechEngine.onState.invoke(PersonaGender.say(PersonaGender.isGirl(speechEngine.ctx), "Shabd pehchan rahi hoon...", "Shabd pehchan raha hoon..."))
    }

    override fun onError(error: Int) {
        if (generation != speechEngine.listenGeneration) return
        // Cancels the pending auto-stop first, so the one armed by onPartialResults cannot act
        // after this error has been handled.
        speechEngine.cancelStableStop()
        // An error after partial text was heard: deliver that text instead of failing.
        val heard = speechEngine.lastPartial
        if (heard.isNotBlank()) {
            speechEngine.lastPartial = ""
            speechEngine.retryCount = 0
            speechEngine.destroyRecognizer()
            speechEngine.stopListening()
            speechEngine.onResult.invoke(heard)
            return
        }
        // --- Turn capture: on any failure, fall back to classic listening and remember
        // that turn capture isn't supported here. ---
        speechEngine.turnCapture?.let { tc ->
            speechEngine.turnCapture = null
            try { tc.stopAndTake() } catch (_: Exception) {}
            speechEngine.ctx.getSharedPreferences("jarvis2", Context.MODE_PRIVATE)
                .edit().putBoolean("turn_capture_unsupported", true).apply()
            speechEngine.destroyRecognizer()
            speechEngine.retryCount = 0
            // With the session off, control falls through to the busy and no-speech handling
            // below, with turnCapture already cleared.
            if (speechEngine.session.enabled) {
                speechEngine.scheduleListening(350)
                return
            }
        }

        // A busy recognizer is retried after 350 ms without touching retryCount, so it never uses
        // up the no-speech retry budget.
        if (error == SpeechRecognizer.ERROR_RECOGNIZER_BUSY && speechEngine.session.enabled) {
            speechEngine.scheduleListening(350)
            return
        }

        val noSpeech = error == SpeechRecognizer.ERROR_NO_MATCH || error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT
        if (noSpeech && speechEngine.session.enabled && speechEngine.retryCount < 5) {
            speechEngine.retryCount += 1
            speechEngine.onState.invoke(PersonaGender.say(PersonaGender.isGirl(speechEngine.ctx), "Kuch sunai nahi diya; phir sun rahi hoon...", "Kuch sunai nahi diya; phir sun raha hoon..."))
            // The backoff grows linearly: retries 1 to 5 wait 700, 1400, 2100, 2800 and 3500 ms.
            // The next no-speech error fails the retryCount < 5 check and ends the session. The
            // count is reset by onResults and by the partial-text error path.
            val delay = (speechEngine.retryCount * 700L).coerceAtMost(3500L)
            speechEngine.scheduleListening(delay)
        } else {
            speechEngine.destroyRecognizer()
            speechEngine.stopSession()
            speechEngine.onError.invoke(
                when (error) {
                    SpeechRecognizer.ERROR_NO_MATCH -> "Kuch samajh nahi aaya. Dobara bolo."
                    SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> "Kuch sunai nahi diya."
                    SpeechRecognizer.ERROR_AUDIO -> "Mic ka audio record nahi ho paaya."
                    SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "Mic ki permission nahi hai."
                    else -> "Speech recognizer abhi available nahi. Abhi type karo."
                }
            )
        }
    }

    override fun onResults(results: Bundle?) {
        if (generation != speechEngine.listenGeneration) return
        speechEngine.cancelStableStop()
        speechEngine.retryCount = 0
        // Uses lastPartial when the bundle is null, the list is empty or the top hypothesis is
        // blank.
        val text = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
            ?.firstOrNull()
            ?.ifBlank { speechEngine.lastPartial }
            ?: speechEngine.lastPartial
        // No usable text ends the whole session through stopSession. Success only calls
        // stopListening, so the session can continue.
        if (text.isBlank()) {
            speechEngine.stopSession()
            speechEngine.onError.invoke("Kuch samajh nahi aaya. Mic dobara dabao.")
        } else {
            speechEngine.lastPartial = ""
            speechEngine.stopListening()
            speechEngine.onResult.invoke(text)
        }
    }

    override fun onPartialResults(partialResults: Bundle?) {
        if (generation != speechEngine.listenGeneration) return
        val partial = partialResults?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull().orEmpty()
        // A repeated identical partial does not refresh lastPartialAt or re-arm the stop.
        if (partial.isNotBlank() && partial != speechEngine.lastPartial) {
            speechEngine.lastPartial = partial
            speechEngine.lastPartialAt = SystemClock.uptimeMillis()
            speechEngine.onPartial.invoke(partial)
            // Arm the stable-result auto-stop for this partial.
            speechEngine.armStableStop(generation, recognizer)
        }
    }

    override fun onBufferReceived(buffer: ByteArray?) {}
    override fun onEvent(eventType: Int, params: Bundle?) {}
}
