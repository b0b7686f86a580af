package com.telrivex.jarvis

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Function1 adapter for a DisposableEffect body: it holds the captured states, engine, prefs and
 * scope, and passes them to handsfreeEffect.
 */
class HandsfreeEffect(
  private val engine: SpeechEngine,
  private val handsfree: MutableState<Boolean>,
  private val listening: MutableState<Boolean>,
  private val speaking: MutableState<Boolean>,
  private val awaiting: MutableState<Boolean>,
  private val busy: MutableState<Boolean>,
  private val slot: MixedTurn.Slot,
  private val context: Context,
  private val prefs: SharedPreferences,
  private val scope: CoroutineScope,
  private val transcript: MutableState<String>,
  private val reply: MutableState<String>,
  private val status: MutableState<String>,
  private val error: MutableState<String?>,
  private val level: MutableState<Float>
) : (DisposableEffectScope) -> DisposableEffectResult {
  /**
   * The effect scope is passed as the final argument.
   */
  override fun invoke(effectScope: DisposableEffectScope): DisposableEffectResult =
    handsfreeEffect(
      engine, handsfree, listening, speaking, awaiting, busy, slot, context, prefs, scope,
      transcript, reply, status, error, level, effectScope
    )
}

/**
 * The voice home's DisposableEffect body: the engine's callbacks drive the screen's states (the
 * orb follows listening and speaking), each recognized text goes to [ReplyTextHandler], and a
 * mixed turn's held action runs once its answer has been spoken. Returns the [HandsfreeDisposable]
 * that ends the hands-free session with the screen.
 */
internal fun handsfreeEffect(
  engine: SpeechEngine,
  handsfree: MutableState<Boolean>,
  listening: MutableState<Boolean>,
  speaking: MutableState<Boolean>,
  awaiting: MutableState<Boolean>,
  busy: MutableState<Boolean>,
  slot: MixedTurn.Slot,
  context: Context,
  prefs: SharedPreferences,
  scope: CoroutineScope,
  transcript: MutableState<String>,
  reply: MutableState<String>,
  status: MutableState<String>,
  error: MutableState<String?>,
  level: MutableState<Float>,
  effect: DisposableEffectScope
): DisposableEffectResult {
  engine.onResult = ReplyTextHandler(reply, transcript, status, error, slot, engine, context, prefs, scope, listening, speaking, awaiting)
  // The words show while the user is still talking.
  engine.onPartial = { transcript.value = it }
  engine.onError = { msg -> listening.value = false; error.value = msg }
  // rmsdB mapped into 0..1 the way OneShotMic does.
  engine.onLevel = { rms -> level.value = ((rms + 2f) / 12f).coerceIn(0f, 1f) }
  engine.onState = { status.value = it }
  engine.onSessionActive = { on ->
    handsfree.value = on
    listening.value = on && !awaiting.value && !speaking.value
    if (!on) status.value = "Mic band hai. Chalu karne ke liye mic dabao."
  }
  // busy follows each utterance; speaking holds from the first one to the end of the turn.
  engine.onSpeechState = { active ->
    busy.value = active
    if (active) { speaking.value = true; listening.value = false; status.value = "" }
  }
  engine.onSpeechDone = {
    speaking.value = false
    val cmd = slot.take()
    if (cmd != null) {
      // Answer first, then the one held action; its confirmation is spoken as a turn of its own.
      val msg = PhoneControl.runImmediate(context, cmd)
      reply.value = if (reply.value.isBlank()) msg else "${reply.value}\n$msg"
      engine.speakReply("girl", msg, engine.beginReply())
    } else {
      // The engine listens again after the turn while the session is on.
      listening.value = handsfree.value
    }
  }
  engine.initTts()
  return HandsfreeDisposable(engine, handsfree)
}
