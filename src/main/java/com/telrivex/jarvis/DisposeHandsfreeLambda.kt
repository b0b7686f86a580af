package com.telrivex.jarvis

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Function1 adapter for a DisposableEffect body: it holds the captured states, engine, prefs and
 * scope, and passes them to disposeHandsfreeEffect.
 */
class DisposeHandsfreeLambda(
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
) : Function1<DisposableEffectScope, DisposableEffectResult> {
  /**
   * The effect scope is passed as the final argument.
   */
  override fun invoke(p1: DisposableEffectScope): DisposableEffectResult =
    disposeHandsfreeEffect(
      engine, handsfree, listening, speaking, awaiting, busy, slot, context, prefs, scope,
      transcript, reply, status, error, level, p1
    )
}

/** The effect's body: on leaving composition the hands-free session is turned off and the engine
 *  shut down (see [HandsfreeDisposable]). */
fun disposeHandsfreeEffect(
  engine: SpeechEngine, handsfree: MutableState<Boolean>, listening: MutableState<Boolean>,
  speaking: MutableState<Boolean>, awaiting: MutableState<Boolean>, busy: MutableState<Boolean>,
  slot: MixedTurn.Slot, context: Context, prefs: SharedPreferences, scope: CoroutineScope,
  transcript: MutableState<String>, reply: MutableState<String>, status: MutableState<String>,
  error: MutableState<String?>, level: MutableState<Float>, effect: DisposableEffectScope
): DisposableEffectResult = HandsfreeDisposable(engine, handsfree)
