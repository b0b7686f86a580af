package com.telrivex.jarvis

import androidx.compose.runtime.MutableState

/**
 * Click handler that speaks a sample in voice [voiceName]. In inspection mode it speaks nothing and only
 * sets status.
 */
internal class VoicePreviewAction(
    private val inspection: Boolean,
    private val engine: SpeechEngine,
    private val voiceName: String,
    private val status: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        if (inspection) {
            status.value = "Preview mein Listen disabled - phone par voice sunai degi."
        } else {
            val sample = engine.sampleFor(voiceName)
            // A null sample means there is no text for this voice's language, so nothing plays.
            if (sample == null) {
                status.value = "Is language ka sample text abhi available nahi."
            } else {
                status.value = "Baj raha hai..."
                engine.speakWithVoice(voiceName, sample)
            }
        }
    }
}
