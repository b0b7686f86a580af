/*
 * Compose effect cleanup that, when the effect leaves composition, hands the shared recognizer
 * slot and both mic state holders to stopCamMic.
 */
package com.telrivex.jarvis

import android.speech.SpeechRecognizer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class CameraScreenMicDisposable(
    private val recogRef: Array<SpeechRecognizer?>,
    private val micListening: MutableState<Boolean>,
    private val micLevel: MutableState<Float>,
) : DisposableEffectResult {
    override fun dispose() {
        stopCamMic(recogRef, micListening, micLevel)
    }
}
