package com.telrivex.jarvis

import java.util.Locale

/**
 * Heuristic emotion reading from the user's **words**.
 *
 * This module keeps a tiny keyword model and emits a structured cue the
 * rest of the app can use to change Jarvis's **tone** (system prompt hint
 * + a couple of TTS knobs).
 *
 * Pure functions. No I/O, no state.
 */
object EmotionCues {

    /**
     * Declaration order here has no effect on detection priority; only MAP order does.
     */
    enum class Cue {
        SAD,        // udaas / dukhi / bura lagna / rona
        HAPPY,      // bahut khush, maza aa gaya, badhai, pass ho gaya
        ANGRY,      // gussa, chidhna, bakwas, ghatiya
        TIRED,      // thaka, neend, bohot thak
        SCARED,     // darr, tension, chinta
        BORED,      // bore, kuch interesting nahi
        AFFECTION,  // pyar, miss karna, best friend
        PROUD       // maine kar dikhaya, mera selection ho gaya
    }

    /** Detect the dominant emotional cue in a message, or null if none. */
    fun detect(text: String): Cue? {
        // Lowercasing with Locale.ROOT keeps Latin keywords matching under any device locale, so
        // keywords must be stored lowercase. Devanagari has no case and passes through unchanged.
        val t = text.lowercase(Locale.ROOT)
        // The first cue in MAP order with a matching keyword wins.
        for ((cue, keywords) in MAP) {
            // This is plain substring matching with no word boundaries, so "bore" also hits
            // "boring". Empty or unmatched text returns null.
            if (keywords.any { t.contains(it) }) return cue
        }
        return null
    }

    /** A short directive the LLM can follow to adjust tone. */
    fun promptLine(cue: Cue): String = when (cue) {
        Cue.SAD ->
            "The user sounds sad or hurt. First respond to the feeling in " +
                "one short, warm line like a close friend (e.g. \"arre yaar, " +
                "kya hua? baat kar\"), then gently help. No lectures."
        Cue.HAPPY ->
            "The user is happy or celebrating. Match the energy: one short " +
                "excited congratulating line, then continue."
        Cue.ANGRY ->
            "The user sounds angry or frustrated. Stay calm, acknowledge the " +
                "frustration in a few words, do not argue, then fix what you " +
                "can."
        Cue.TIRED ->
            "The user sounds tired or sleepy. Keep the reply extra soft, " +
                "short and easy; no long explanations."
        Cue.SCARED ->
            "The user sounds worried or scared. Reassure briefly and calmly " +
                "first, then help with the concrete worry."
        Cue.BORED ->
            "The user is bored. Be playful: offer one fun thing (a game, a " +
                "fact, a shayari, a quiz) instead of a plain answer."
        Cue.AFFECTION ->
            "The user is being affectionate. Respond warmly and personally, " +
                "like a close companion; keep it sweet and short."
        Cue.PROUD ->
            "The user is proud of something they did. Celebrate it " +
                "specifically and warmly in one line, then continue."
    }

    /**
     * Small TTS knob nudges for a cue so the *voice* also reflects the
     * mood (slower/softer for sad/tired, brighter for happy). These are
     * multipliers; a null cue leaves the voice unchanged.
     */
    fun rateFactor(cue: Cue?): Float = when (cue) {
        // Each value multiplies the caller's base rate. With a base of 1.2, SAD gives 1.2 × 0.92 ≈
        // 1.10.
        Cue.SAD -> 0.92f
        Cue.TIRED -> 0.9f
        Cue.HAPPY, Cue.PROUD -> 1.06f
        Cue.ANGRY -> 0.94f
        Cue.SCARED, Cue.AFFECTION -> 0.95f
        Cue.BORED -> 1.05f
        null -> 1.0f
    }

    /**
     * AFFECTION keeps pitch neutral but still slows the rate to 0.95.
     */
    fun pitchFactor(cue: Cue?): Float = when (cue) {
        Cue.SAD -> 0.95f
        Cue.HAPPY, Cue.PROUD -> 1.05f
        Cue.ANGRY, Cue.SCARED -> 0.97f
        Cue.TIRED -> 0.94f
        Cue.BORED -> 1.03f
        Cue.AFFECTION -> 1.0f
        null -> 1.0f
    }

    /**
     * Only SAD, TIRED and SCARED drop to 0.9; every other cue and null stay at 1.0.
     */
    fun volumeFactor(cue: Cue?): Float = when (cue) {
        Cue.SAD, Cue.TIRED, Cue.SCARED -> 0.9f
        else -> 1.0f
    }

    /**
     * List order is the priority order, because detect() returns the first cue with any hit. "sad
     * but pass ho gaya" yields SAD, since SAD comes before HAPPY. Reordering entries changes
     * results.
     */
    private val MAP: List<Pair<Cue, List<String>>> = listOf(
        Cue.SAD to listOf(
            "dukhi", "udaas", "उदास", "दुखी", "sad", "rona", "रोना", "ro raha",
            "ro rahi", "bura din", "bura lag", "dil toot", "दिल टूट", "tut gaya",
            "टूट गया", "akela", "अकेला", "lonely", "depress"
        ),
        Cue.HAPPY to listOf(
            "bahut khush", "बहुत खुश", "maza aa gaya",
            "\u092e\u091c\u093c\u093e \u0906 \u0917\u092f\u093e", "मजा आ गया",
            "so happy", "khushi", "खुशी", "badhai", "बधाई", "jeet gaya",
            "jeet gayi", "जीत गया", "जीत गई", "pass ho gaya", "पास हो गया"
        ),
        Cue.ANGRY to listOf(
            "gussa", "गुस्सा", "गुस्से", "angry", "frustrat", "chidh",
            "\u091a\u093f\u0922\u093c",
            "bakwas", "बकवास", "ghatiya", "\u0917\u093c\u091f\u093f\u092f\u093e", "गटिया"
        ),
        Cue.TIRED to listOf(
            "thak gaya", "थक गया", "thak gayi", "थक गई", "tired", "exhaust",
            "neend", "नींद", "bohot thak"
        ),
        Cue.SCARED to listOf(
            "darr", "डर", "डर लग", "scared", "afraid", "ghabra", "घबरा",
            "tension", "टेंशन", "chinta", "चिंता", "worried", "pareshan",
            "परेशान"
        ),
        Cue.BORED to listOf(
            "bore", "बोर", "boring", "kuch interesting", "time pass", "टाइम पास"
        ),
        Cue.AFFECTION to listOf(
            "love you", "luv u", "pyaar", "प्यार", "miss you", "yaad aa rahi",
            "याद आ रही", "best friend", "meri jaan"
        ),
        Cue.PROUD to listOf(
            "maine kar dikhaya", "कर दिखाया", "i did it", "kar liya maine",
            "कर लिया मैंने", "mera selection", "rank aayi"
        )
    )
}
