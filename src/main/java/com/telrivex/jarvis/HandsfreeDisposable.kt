package com.telrivex.jarvis

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

/** Turns handsfree off and shuts the speech engine down when the effect leaves composition. */
class HandsfreeDisposable(
  private val engine: SpeechEngine,
  private val handsfree: MutableState<Boolean>,
) : DisposableEffectResult {
  override fun dispose() {
    // Handsfree is cleared before the engine shuts down.
    handsfree.value = false
    engine.shutdown()
  }
}
