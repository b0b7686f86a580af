/*
 * Answers a few time, date, greeting, thanks and identity questions locally with fixed
 * Roman-script Hindi text. reply normalizes the prompt into lowercase words and rejoins them with
 * single spaces. It then tests phrase keys branch by branch, so the first branch that matches
 * wins. Gendered sentences come from PersonaGender.say using the girl flag.
 */
package com.telrivex.jarvis

import java.time.LocalDateTime
import java.time.format.TextStyle
import java.util.Locale

/**
 * No-AI fallback. When the AI can't be reached, a few time/date/greeting questions are
 * still answered locally. The clock is passed in so the answers are deterministic.
 */
object OfflineBrain {

    /** Label prepended so the user always knows this was an offline answer. */
    const val PREFIX = "(AI abhi nahi mil raha, offline jawab) "

    private val DAYS_HI = mapOf(
        "Monday" to "Somvaar", "Tuesday" to "Mangalvaar", "Wednesday" to "Budhvaar",
        "Thursday" to "Guruvaar", "Friday" to "Shukravaar", "Saturday" to "Shanivaar",
        "Sunday" to "Ravivaar"
    )

    /** Returns null when no offline answer fits (empty prompt, more than 8 words, or unknown question). */
    fun reply(prompt: String, now: LocalDateTime = LocalDateTime.now(),
              girl: Boolean = true): String? {
        // Only ? ! . and , become spaces, so "time kya?" yields [time, kya]; apostrophes survive,
        // which keeps the "today's date" key matchable.
        val p = prompt.lowercase().replace(Regex("[?!.,]"), " ").trim()
            .split(Regex("\\s+")).filter { it.isNotEmpty() }
        if (p.isEmpty() || p.size > 8) return null
        // Rejoining with single spaces lets multi-word keys such as "kitne baje" match even when
        // the user typed extra spaces.
        val q = p.joinToString(" ")

        // Plain substring test, not whole words: "thank" also matches "thanks" and "thank you".
        fun has(vararg t: String) = t.any { q.contains(it) }

        return when {
            has("kitne baje", "time kya", "samay kya", "abhi time", "what time", "समय क्या", "कितने बजे", "टाइम क्या") -> {
                // 12-hour clock: hour 0 gives 12, 13 gives 1, and 12 stays 12; hour 12 is labelled
                // PM and hours 0 to 11 AM.
                val h12 = if (now.hour % 12 == 0) 12 else now.hour % 12
                val ap = if (now.hour < 12) "subah/dopahar se pehle (AM)" else "dopahar ke baad (PM)"
                "Abhi ${h12}:${"%02d".format(now.minute)} baje hain, $ap."
            }
            has("aaj kaun sa din", "aaj kya din", "which day", "what day", "kaun sa din", "आज कौन सा दिन", "आज कौनसा दिन") -> {
                // The English day name is the key into DAYS_HI; a name missing from the map is
                // shown as is.
                val en = now.dayOfWeek.getDisplayName(TextStyle.FULL, Locale.ENGLISH)
                "Aaj ${DAYS_HI[en] ?: en} hai."
            }
            has("aaj ki date", "aaj date", "date kya", "tarikh", "what date", "today's date", "आज की तारीख", "तारीख क्या") -> {
                val en = now.dayOfWeek.getDisplayName(TextStyle.FULL, Locale.ENGLISH)
                // The month name stays in English, so the reply reads day, day-of-month, English
                // month, then year.
                val mo = now.month.getDisplayName(TextStyle.FULL, Locale.ENGLISH)
                "Aaj ${DAYS_HI[en] ?: en}, ${now.dayOfMonth} $mo ${now.year} hai."
            }
            // Exact match on the whole normalized text: "hello jarvis!" matches, "hello there"
            // does not.
            q in setOf("hi", "hello", "hey", "namaste", "नमस्ते", "हेलो", "hii", "hi jarvis", "hello jarvis") ->
                PersonaGender.say(
                    girl,
                    "Namaste! Abhi AI se connection nahi hai, par time, date aur app kholne jaise basic kaam main kar sakti hoon.",
                    "Namaste! Abhi AI se connection nahi hai, par time, date aur app kholne jaise basic kaam main kar sakta hoon."
                )
            // The extra four-word limit keeps longer sentences that merely mention thanks from
            // being answered.
            has("thank", "shukriya", "dhanyavad", "धन्यवाद", "शुक्रिया") && p.size <= 4 ->
                "Koi baat nahi!"
            has("tum kaun ho", "aap kaun ho", "who are you", "tera naam", "tumhara naam") ->
                PersonaGender.say(
                    girl,
                    "Main Adix hoon, tumhara apna assistant. Abhi AI se connection nahi hai, isliye sirf basic jawab de sakti hoon.",
                    "Main Adix hoon, tumhara apna assistant. Abhi AI se connection nahi hai, isliye sirf basic jawab de sakta hoon."
                )
            else -> null
        }
    }
}
