/*
 * A disposal result that shuts engine down when the Compose effect leaves composition.
 */
package com.telrivex.jarvis

import androidx.compose.runtime.DisposableEffectResult

class SpeechEngineDisposable(private val engine: SpeechEngine) : DisposableEffectResult {
    override fun dispose() {
        engine.shutdown()
    }
}
