/*
 * Routes text-to-speech progress events into SpeechEngine. Every callback posts its work to
 * speechEngine.mouthHandler, so engine state is read and changed only on that handler's thread.
 * onStart starts the mouth only for the active utterance or a queued one, and onRangeStart stamps
 * lastRangeMs while speaking. Completion and both error variants go through finishSpeech, with
 * errors adding a message.
 */
package com.telrivex.jarvis

import android.os.SystemClock
import android.speech.tts.UtteranceProgressListener

internal class TtsProgressListener(private val speechEngine: SpeechEngine) : UtteranceProgressListener() {
    override fun onStart(utteranceId: String?) {
        speechEngine.mouthHandler.post {
            // A null id or an id that is neither active nor queued is ignored, so events from
            // other utterances have no effect.
            if (utteranceId != null && (utteranceId == speechEngine.activeUtterance || utteranceId in speechEngine.speechQueueIds)) {
                speechEngine.mouthStart()
            }
        }
    }

    override fun onDone(utteranceId: String?) {
        speechEngine.mouthHandler.post { speechEngine.finishSpeech(utteranceId) }
    }

    override fun onRangeStart(utteranceId: String?, start: Int, end: Int, frame: Int) {
        // A fresh word boundary → the engine is voicing right now. No-op when nothing is speaking.
        speechEngine.mouthHandler.post {
            if ((utteranceId == speechEngine.activeUtterance || utteranceId in speechEngine.speechQueueIds) &&
                speechEngine.speaking) {
                speechEngine.lastRangeMs = SystemClock.uptimeMillis()
            }
        }
    }

    @Deprecated("deprecated")
    override fun onError(utteranceId: String?) {
        // This older variant has no error code, so its message carries none.
        speechEngine.mouthHandler.post { speechEngine.finishSpeech(utteranceId, "Awaaz nikalte waqt dikkat aayi. Phone ki voice engine check karo.") }
    }

    override fun onError(utteranceId: String?, errorCode: Int) {
        speechEngine.mouthHandler.post {
            speechEngine.finishSpeech(utteranceId, "Awaaz nikalte waqt dikkat aayi (code $errorCode).")
        }
    }
}
