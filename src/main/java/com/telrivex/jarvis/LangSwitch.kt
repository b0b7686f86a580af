package com.telrivex.jarvis

import kotlin.math.abs

/**
 * Voice language switching. Detects requests like "hindi mein baat karo", "Bhojpuri mein bolo",
 * "angrezi mein jawab do" and returns the language tag the conversation should switch to.
 *
 * We deliberately require a CHANGE verb ("baat karo" / "bolo" / "change" / ...), not just a mention
 * of a language, so normal sentences that happen to name a language are not treated as a switch.
 */
object LangSwitch {

    /** One supported language: its tag, accepted aliases, the confirmation line and the name used
     *  when asking the model to answer in it. */
    data class Lang(
        val tag: String,
        val names: List<String>,
        val confirm: String,
        val promptName: String
    )

    val LANGS: List<Lang> = listOf(
        Lang("hi-IN", listOf("hindi", "हिंदी", "हिन्दी", "हिंदीमें"),
            "Theek hai, ab Hindi mein baat karte hain.", "Hindi"),
        Lang("bho", listOf("bhojpuri", "भोजपुरी"),
            "Theek ba, ab Bhojpuri mein baat karil ja.",
            "natural Bhojpuri (Devanagari), the way people actually speak it - not stilted Hindi"),
        Lang("en-IN", listOf("english", "angrezi", "angrej", "अंग्रेज़ी", "अंग्रेजी", "इंग्लिश"),
            "Okay, switching to English.", "English"),
        Lang("mr-IN", listOf("marathi", "मराठी"),
            "ठीक आहे, आता मराठीत बोलूया.", "Marathi"),
        Lang("bn-IN", listOf("bengali", "bangla", "বাংলা", "बंगाली", "बांग्ला"),
            "ঠিক আছে, এখন বাংলায় কথা বলি।", "Bengali"),
        Lang("ta-IN", listOf("tamil", "தமிழ்", "तमिल"),
            "சரி, இனி தமிழில் பேசுவோம்.", "Tamil"),
        Lang("te-IN", listOf("telugu", "telgu", "తెలుగు", "तेलुगु", "तेलगू"),
            "సరే, ఇక నుంచి తెలుగులో మాట్లాడదాం.", "Telugu"),
        // Kannada: romanised misspellings and Devanagari spellings a recognizer may return.
        Lang("kn-IN",
            listOf("kannada", "kannad", "kanada", "ಕನ್ನಡ", "कन्नड", "कन्नड़", "कंगन", "कानड़"),
            "ಸರಿ, ಈಗ ಕನ್ನಡದಲ್ಲಿ ಮಾತನಾಡೋಣ.", "Kannada"),
        Lang("ml-IN", listOf("malayalam", "മലയാളം", "मलयालम"),
            "ശരി, ഇനി മലയാളത്തിൽ സംസാരിക്കാം.", "Malayalam"),
        Lang("gu-IN", listOf("gujarati", "gujrati", "ગુજરાતી", "गुजराती"),
            "ઠીક છે, હવે ગુજરાતીમાં વાત કરીએ.", "Gujarati"),
        Lang("pa-IN", listOf("punjabi", "panjabi", "ਪੰਜਾਬੀ", "पंजाबी"),
            "ਠੀਕ ਹੈ, ਹੁਣ ਪੰਜਾਬੀ ਵਿੱਚ ਗੱਲ ਕਰਦੇ ਹਾਂ.", "Punjabi")
    )

    private val VERBS = listOf(
        "bolo", "bol", "baat karo", "baat kijiye", "baat karte", "baat karo na",
        "badlo", "badal do", "badal", "change karo", "change", "switch karo", "switch",
        "jawab do", "jawab", "reply", "speak", "talk",
        "बोलो", "बोल", "बात करो", "बात करिए", "बात कर", "बदलो", "बदल दो", "बदल", "चेंज", "जवाब दो", "जवाब"
    )

    /** Levenshtein distance, two rolling rows. Speech engines mangle spelling ("kannadda"), so an
     *  alias has to survive a character or two of drift rather than needing the verbatim string. */
    internal fun editDistance(a: String, b: String): Int {
        if (a == b) return 0
        // Keep the shorter string in s so each rolling row is sized by it.
        val (s, t) = if (a.length <= b.length) a to b else b to a
        if (t.isEmpty()) return 0
        // First row: turning the first i chars of s into an empty prefix of t costs i deletions.
        var prev = IntArray(s.length + 1) { it }
        for (j in 1..t.length) {
            val cur = IntArray(s.length + 1)
            cur[0] = j
            for (i in 1..s.length) {
                val cost = if (t[j - 1] == s[i - 1]) 0 else 1
                // Deletion, insertion, or substitution/match, cheapest wins. Example: "kannadda"
                // vs "kannada" gives 1.
                cur[i] = minOf(prev[i] + 1, cur[i - 1] + 1, prev[i - 1] + cost)
            }
            prev = cur
        }
        // After the last swap prev is the final row, so its end holds the full distance.
        return prev[s.length]
    }

    /** Returns the target language tag (e.g. "hi-IN", "bho", "ta-IN") or null if this isn't a language request. */
    fun parse(raw: String): String? {
        // Lowercasing lets "Hindi" match the romanised aliases; scripts without case pass through
        // unchanged.
        val q = raw.trim().lowercase()
        // Anything over 60 chars is rejected even if it contains both a verb and a language.
        if (q.length > 60) return null                 // short, executive utterances only
        // Plain substring test, so a verb found anywhere, even inside a longer word, passes.
        if (VERBS.none { q.contains(it) }) return null
        // 1. exact alias.
        for (lang in LANGS) {
            // The first entry in LANGS order wins, so "hindi se english mein baat karo" gives
            // "hi-IN".
            if (lang.names.any { q.contains(it) }) return lang.tag
        }
        // 2. fuzzy. Match a WORD of the request against an alias within a small edit distance, so a
        //    misheard "change kannadda mein" still switches to Kannada. Aliases of up to 5 letters
        //    allow one edit, longer ones two. Exact matches were already taken above.
        //    Vowel signs and viramas are marks, not letters, and stay inside their word.
        val words = q.split(Regex("[^\\p{L}\\p{M}]+")).filter { it.length >= 3 }
        var best: String? = null
        var bestDistance = Int.MAX_VALUE
        for (lang in LANGS) {
            for (alias in lang.names) {
                if (alias.length < 3) continue
                // "telgu" (5 letters) tolerates one edit; "malayalam" (9) tolerates two.
                val maxDistance = if (alias.length <= 5) 1 else 2
                for (w in words) {
                    // Edit distance is never below the length difference, so these words can't
                    // come within 2.
                    if (abs(w.length - alias.length) > 2) continue   // cheap reject before the DP
                    val d = editDistance(w, alias)
                    // Zero can't occur since step 1 already caught exact words; strict < keeps the
                    // earliest alias on ties.
                    if (d in 1..maxDistance && d < bestDistance) {
                        best = lang.tag
                        bestDistance = d
                    }
                }
            }
        }
        // Null when no word lands within its alias's limit.
        return best
    }

    /** Confirmation line in the language being switched to. */
    fun confirmation(tag: String): String =
        LANGS.firstOrNull { it.tag == tag }?.confirm ?: "Theek hai."

    /** Human name of the language, for the system-prompt instruction. */
    fun promptName(tag: String): String =
        LANGS.firstOrNull { it.tag == tag }?.promptName ?: "the user's language"

    /** Locale to use for SPEECH. Bhojpuri has no locale of its own, so Hindi is used for it. */
    fun voiceLocaleFor(tag: String): String = if (tag == "bho") "hi-IN" else tag
}
