package com.telrivex.jarvis

/**
 * The voice orchestration session. Owns the turn epoch and the
 * awaiting/speaking/enabled flags that gate the reply pipeline; callbacks
 * capture the Int epoch and check it with [accepts].
 */
class VoiceSession {
  var epoch: Int = 0
    private set
  var awaitingReply: Boolean = false
    private set
  var speaking: Boolean = false
    private set
  var enabled: Boolean = false
    private set
  var foreground: Boolean = true
    private set

  /** Enables voice mode while in the foreground, bumping the epoch so
   * replies from an earlier turn are ignored. */
  fun enable() {
    // In the background this does nothing, and the epoch stays unchanged.
    if (!foreground) return
    epoch += 1
    enabled = true
  }

  /** Disables voice mode. Bumps the epoch and clears both activity flags. */
  fun stop() {
    // Callbacks holding an older epoch now fail accepts.
    epoch += 1
    enabled = false
    awaitingReply = false
    speaking = false
  }

  /**
   * Stops the current turn and marks the session as backgrounded; [enable]
   * and [accepts] stay off until [resume].
   */
  fun pause() {
    stop()
    // Set after stop, so pause still bumps the epoch.
    foreground = false
  }

  fun resume() {
    // Only clears the background state; enable must still be called.
    foreground = true
  }

  /** Start a new turn: bump epoch, transition to awaiting. */
  fun beginReply(): Int {
    // E.g. epoch 3 becomes 4 and is returned, so callbacks holding 3 are rejected.
    epoch += 1
    awaitingReply = true
    speaking = false
    return epoch
  }

  /** Returns true if [token] is still the current epoch while in the foreground. */
  fun accepts(token: Int): Boolean = foreground && token == epoch

  /** Marks speech as started for [token] if it is still current. */
  fun beginSpeech(token: Int): Boolean {
    // A stale token leaves both flags unchanged.
    if (!accepts(token)) return false
    awaitingReply = false
    speaking = true
    return true
  }

  /** Ends the turn for [token] if it is still current. */
  fun finish(token: Int): Boolean {
    if (!accepts(token)) return false
    awaitingReply = false
    speaking = false
    return true
  }

  /** True when voice mode is on and the session is neither awaiting a reply nor speaking. */
  fun canListen(token: Int = epoch): Boolean =
    accepts(token) && enabled && !awaitingReply && !speaking
}
