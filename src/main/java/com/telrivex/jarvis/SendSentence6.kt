/*
 * Shows a reply sentence as it arrives and hands it to the engine.
 */
package com.telrivex.jarvis

import androidx.compose.runtime.MutableState

private suspend fun sendSentence(
  partial: StringBuilder,
  engine: SpeechEngine,
  turn: Int,
  replyState: MutableState<String>,
  s: String
) {
  // Separates sentences with one space; the first gets none.
  if (partial.isNotEmpty()) partial.append(' ')
  partial.append(s)
  replyState.value = partial.toString()
  engine.enqueueSentence(s, turn)
}
