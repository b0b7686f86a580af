/*
 * Holds fixed user-facing text for key setup: notes on data use, the free ElevenLabs plan, ads and
 * key storage, two sign-up links, and ordered step lists. Nothing here is computed.
 */
package com.telrivex.jarvis

object SetupText {
    const val GEMINI_DATA_NOTE = "Dhyan do: Google ke terms ke mutabiq free (unpaid) key par jo text ya photo bheja jaata hai, Google use apne products behtar karne ke liye istemaal kar sakta hai. Bahut private baatein is par mat bolo."
    const val ELEVEN_NOTE = "ElevenLabs ka free plan: mahine ke kuch hi hazaar characters milte hain, aur free plan ki awaaz sirf aapke apne istemaal ke liye hai (commercial license nahi). Ye step optional hai. Nahi karoge to Gemini awaaz aur offline awaaz chalegi."
    const val ADS_NOTE = "App mein neeche chhote ads dikhte hain (Google AdMob). Europe, UK aur Switzerland mein ads se pehle aapse ijazat poochhi jaati hai. Baad mein Settings mein badal sakte ho."
    const val KEYS_NOTE = "Aapki keys sirf is phone mein, encrypted, rakhi jaati hain. Hum ya koi aur server unhe nahi dekhta, aur ye backup mein bhi nahi jaati. Awaaz aur jawab seedhe aapke phone se Google / ElevenLabs ko jaate hain, aapki apni key se, isliye limit aur kharcha aapke apne account par hota hai."
    /**
     * These are plain https links with no query, matching the pages the step lists tell the user
     * to open.
     */
    const val GEMINI_URL = "https://aistudio.google.com/apikey"
    const val ELEVEN_URL = "https://elevenlabs.io"

    /**
     * The list order is the step order; the third step pastes the key that the second step
     * creates.
     */
    val GEMINI_STEPS = listOf(
        "Neeche wale button se Google AI Studio kholo aur apne Google account se login karo.",
        "\"Create API key\" dabao. Project poochhe to naya bana lo ya koi bhi chuno.",
        "Key copy karo, yahan wapas aao aur neeche wale dabbe mein paste karo.",
    )
    /**
     * Four ordered steps, where the third asks that the new key keep Text to Speech and Voices
     * read permission on.
     */
    val ELEVEN_STEPS = listOf(
        "Neeche wale button se elevenlabs.io kholo aur free account banao ya login karo.",
        "Left menu mein \"Developers\" kholo, phir \"API Keys\" tab, aur \"Create API Key\" dabao.",
        "Key banate waqt \"Text to Speech\" aur \"Voices\" (read) permission ON rakho.",
        "Key copy karo, yahan wapas aao aur neeche paste karo.",
    )
}
