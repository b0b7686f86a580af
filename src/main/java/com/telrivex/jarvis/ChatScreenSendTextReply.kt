/*
 * Adds one sentence to the streamed reply, redraws that message at replyIdx and queues the
 * sentence for speech.
 */
package com.telrivex.jarvis

import androidx.compose.runtime.snapshots.SnapshotStateList

internal fun sendTextReply(s: String, partial: StringBuilder, messages: SnapshotStateList<ChatMsg>, replyIdx: Int, engine: SpeechEngine, turn: Int) {
  // No separator before the first sentence.
  if (partial.isNotEmpty()) partial.append(' ')
  partial.append(s)
  messages[replyIdx] = ChatMsg(false, partial.toString())
  engine.enqueueSentence(s, turn)
}
