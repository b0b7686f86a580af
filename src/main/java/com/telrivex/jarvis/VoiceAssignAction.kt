package com.telrivex.jarvis

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

internal class VoiceAssignAction(
    private val voiceName: String,
    private val prefs: SharedPreferences,
    private val voiceLangs: MutableState<Map<String, String>>,
    private val status: MutableState<String>,
    private val target: MutableState<String>,
    private val assignments: MutableState<Map<String, String>>,
    private val assignedGirl: MutableState<String>,
    private val assignedBoy: MutableState<String>,
) : () -> Unit {
    /**
     * Saves voiceName under two keys: a per-language key and the target's general key. For example, target
     * "girl" with lang "hi" writes "voice_girl_hi" and "voice_girl". Any target other than "girl"
     * counts as boy.
     */
    override fun invoke() {
        val lang = langOf(voiceLangs, voiceName)
        if (lang == null) {
            status.value = "Is voice ki language pata nahi chali; assign nahi hui."
        } else {
            prefs.edit()
                .putString("voice_" + target.value + "_" + lang, voiceName)
                .putString(if (target.value == "girl") "voice_girl" else "voice_boy", voiceName)
                .apply()
            // Reloads after apply() so that the shown map includes the new entry.
            assignments.value = loadAssignments(prefs)
            if (target.value == "girl") assignedGirl.value = voiceName else assignedBoy.value = voiceName
            status.value = (if (target.value == "girl") "Girl" else "Boy") + " ki " + lang + " voice saved: " + voiceName
        }
    }
}
