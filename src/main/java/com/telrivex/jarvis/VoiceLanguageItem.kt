/*
 * Builds a lazy-list item with one tappable row for each entry in DESIRED_LANGS. Each row shows
 * whether an installed voice exists for that language and marks the row that is the current reply
 * language. All matching uses only the base code before the first '-'. It compares the voiceLangs
 * values, the LangSwitch.LANGS tags and the stored "reply_lang" pref, which defaults to "hi-IN".
 * Tapping a row saves the matching LANGS tag and reports the result through status.
 */
package com.telrivex.jarvis

import android.content.SharedPreferences
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal fun voiceLanguageItem(
    prefs: SharedPreferences,
    voiceLangs: MutableState<Map<String, String>>,
    status: MutableState<String>,
): @Composable LazyItemScope.() -> Unit = {
    Text(
        text = "Jawab ki language (tap karke chuno):",
        modifier = Modifier.padding(vertical = 6.dp),
        color = textMain,
        fontSize = 13.sp,
        fontWeight = FontWeight.Bold,
    )
    val replyCode = prefs.getString("reply_lang", "hi-IN") ?: "hi-IN"
    for ((tag, name) in DESIRED_LANGS) {
        // Number of installed voices whose language code matches this entry
        val available = voiceLangs.value.values.count { it.substringBefore('-') == tag }
        // Only the first LANGS entry with the same base code is used. Without one, the row is
        // never marked current, and tapping it only sets a status message.
        val entry = LangSwitch.LANGS.firstOrNull { it.tag.substringBefore('-') == tag }
        val pickTag = entry?.tag
        // Compares base codes only, so a stored "hi-IN" marks the row whose tag is "hi".
        val isCurrent = pickTag != null && replyCode.substringBefore('-') == tag
        Text(
            text = name + ": " + (if (available > 0) "voice available" else "phone par voice available nahi") + (if (isCurrent) "  [CHUNI HUI]" else ""),
            modifier = Modifier.padding(vertical = 2.dp).clickable(onClick = {
                if (pickTag != null) {
                    // Stores the full LANGS tag, not the row's base code.
                    prefs.edit().putString("reply_lang", pickTag).apply()
                    status.value = name + " chuni gayi - ab sunna, jawab aur awaaz sab " + name + " mein."
                } else {
                    status.value = "Is language ka option abhi available nahi."
                }
            }),
            color = if (isCurrent) neonCyan else if (available > 0) textMain else textDim,
            fontSize = 12.sp,
        )
    }
    Spacer(modifier = Modifier.height(6.dp))
}
