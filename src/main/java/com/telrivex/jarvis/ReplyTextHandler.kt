/*
 * Adapts onReplyText into a (String) -> Unit, so it can serve as the engine's result callback
 * while carrying the screen states, slot, engine, context, prefs and scope it needs.
 */
package com.telrivex.jarvis

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class ReplyTextHandler(
  private val reply: MutableState<String>,
  private val transcript: MutableState<String>,
  private val status: MutableState<String>,
  private val error: MutableState<String?>,
  private val slot: MixedTurn.Slot,
  private val engine: SpeechEngine,
  private val context: Context,
  private val prefs: SharedPreferences,
  private val scope: CoroutineScope,
  private val listening: MutableState<Boolean>,
  private val speaking: MutableState<Boolean>,
  private val awaiting: MutableState<Boolean>
) : (String) -> Unit {
  /**
   * Each recognized text is passed on along with every captured value, in a fixed order.
   */
  override fun invoke(text: String) = onReplyText(reply, transcript, status, error, slot, engine, context, prefs, scope, listening, speaking, awaiting, text)
}
