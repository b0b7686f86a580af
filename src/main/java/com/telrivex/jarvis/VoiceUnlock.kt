package com.telrivex.jarvis

import android.content.SharedPreferences

// ---------------------------------------------------------------------------
// Voice Control Jadhoo Unlock — 24 ghante ka access.
// ---------------------------------------------------------------------------
object VoiceUnlock {
    private const val KEY = "voice_unlock_until"
    const val WINDOW_MS = 24L * 60L * 60L * 1000L

    // Abhi 24 ghante ka access chal raha hai?
    fun isUnlocked(prefs: SharedPreferences, now: Long = System.currentTimeMillis()): Boolean {
        // Strictly greater, so the unlock ends exactly at the stored time; a missing key reads 0.
        return prefs.getLong(KEY, 0L) > now
    }

    // Access de do — ab se 24 ghante tak.
    fun grant(prefs: SharedPreferences, now: Long = System.currentTimeMillis()) {
        // Overwrites, not extends: a repeat grant restarts 24 hours from now.
        prefs.edit().putLong(KEY, now + WINDOW_MS).apply()
    }

    // Kitne ghante bache hain (poore ghante tak upar round).
    fun hoursLeft(prefs: SharedPreferences, now: Long = System.currentTimeMillis()): Int {
        val left = prefs.getLong(KEY, 0L) - now
        if (left <= 0L) return 0
        // Rounds up, so 1 ms gives 1 hour and 3,600,001 ms give 2.
        return ((left + 3_599_999L) / 3_600_000L).toInt()
    }
}
