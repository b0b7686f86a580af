package com.telrivex.jarvis

import android.content.SharedPreferences

/**
 * The Settings voice catalogue: Gemini, offline Piper and ElevenLabs choices
 * per avatar, the saved pick per avatar, the soft-fallback reason lines and
 * a re-probe gate that keeps a failing voice from being retried too often.
 */
object NaturalVoices {

    enum class Kind { GEMINI, PIPER, ELEVEN }

    /** One catalogue row. [premium] rows need the voice unlock to be used. */
    data class Choice(
        val id: String,
        val label: String,
        val note: String,
        val avatar: String,
        val kind: Kind,
        /** Gemini prebuilt voice name; null for non-Gemini rows. */
        val geminiVoice: String?,
        val premium: Boolean = false,
    )

    /**
     * The first row per avatar is its default, and selected() returns it without checking the
     * unlock, so it must stay non-premium.
     */
    val ALL: List<Choice> = listOf(
        Choice("g_sulafat", "Sulafat", "Gemini - garam, dosti wali", "girl", Kind.GEMINI, "Sulafat"),
        Choice("g_aoede", "Aoede", "Gemini - halki, khuli awaaz", "girl", Kind.GEMINI, "Aoede", premium = true),
        Choice("e_girl", "ElevenLabs", "ElevenLabs - aapki apni key (optional), free plan wali awaaz", "girl", Kind.ELEVEN, null),
        Choice("p_priyamvada", "Priyamvada", "Offline - internet ke bina bhi", "girl", Kind.PIPER, null),

        Choice("g_charon", "Charon", "Gemini - shaant, saaf", "boy", Kind.GEMINI, "Charon"),
        Choice("g_puck", "Puck", "Gemini - zinda-dil, baatuni", "boy", Kind.GEMINI, "Puck", premium = true),
        Choice("e_boy", "ElevenLabs", "ElevenLabs - aapki apni key (optional), free plan wali awaaz", "boy", Kind.ELEVEN, null),
    )

    /**
     * Any avatar other than "boy" shares the girl key, so unknown avatars read and write the girl
     * pick.
     */
    private fun prefKey(avatar: String) =
        "natural_voice_" + (if (avatar == "boy") "boy" else "girl")

    /**
     * Uses the same boy/girl normalisation as prefKey, so the list is never empty and first() in
     * defaultFor cannot throw.
     */
    fun forAvatar(avatar: String): List<Choice> =
        ALL.filter { it.avatar == (if (avatar == "boy") "boy" else "girl") }

    /** The first catalogue row for the avatar. */
    fun defaultFor(avatar: String): Choice = forAvatar(avatar).first()

    /** The saved choice, falling back to the default. A premium pick without
     *  the unlock is rendered as the default; the saved preference is kept. */
    fun selected(prefs: SharedPreferences, avatar: String, now: Long = System.currentTimeMillis()): Choice {
        val saved = prefs.getString(prefKey(avatar), null)
        val c = forAvatar(avatar).firstOrNull { it.id == saved } ?: return defaultFor(avatar)
        // Only the returned row is swapped. The stored id stays, so the pick comes back once the
        // unlock is active.
        return if (c.premium && !VoiceUnlock.isUnlocked(prefs, now)) defaultFor(avatar) else c
    }

    /**
     * Save a pick. Returns false when the id is unknown for the avatar or the
     * row is premium and not unlocked, so the caller can show the paywall.
     */
    fun select(prefs: SharedPreferences, avatar: String, id: String, now: Long = System.currentTimeMillis()): Boolean {
        val c = forAvatar(avatar).firstOrNull { it.id == id } ?: return false
        if (c.premium && !VoiceUnlock.isUnlocked(prefs, now)) return false
        // The id is saved only after both checks pass, so a rejected pick leaves the earlier
        // choice in place.
        prefs.edit().putString(prefKey(avatar), c.id).apply()
        return true
    }

    /** Hindi reason line for a failed natural-voice speak, naming the provider. */
    fun reasonText(kind: RelayBrainTransport.SpeakFail, provider: String = "Gemini"): String = when (kind) {
        RelayBrainTransport.SpeakFail.LIMIT -> "$provider awaaz ki free limit abhi poori hai"
        RelayBrainTransport.SpeakFail.OFFLINE -> "Internet nahi mil raha"
        RelayBrainTransport.SpeakFail.NOT_READY -> "$provider key abhi set nahi hai"
        RelayBrainTransport.SpeakFail.AUTH -> "$provider key sahi nahi hai ya band ho gayi"
        RelayBrainTransport.SpeakFail.UNAVAILABLE -> "$provider awaaz abhi nahi mil rahi"
    }

    fun fallbackLine(
        kind: RelayBrainTransport.SpeakFail,
        girl: Boolean,
        backupLabel: String?,
        provider: String = "Gemini",
    ): String {
        // A null backup label means no offline voice, so the line names the phone's own voice
        // instead.
        val where = if (backupLabel != null) "offline awaaz ($backupLabel)" else "phone ki awaaz"
        return reasonText(kind, provider) + " - " + PersonaGender.say(
            girl,
            "is baar $where mein bol rahi hoon.",
            "is baar $where mein bol raha hoon.",
        )
    }

    /**
     * Scale 16-bit little-endian PCM by [vol] with short clamping.
     * A trailing odd byte is ignored.
     */
    fun scalePcm(pcm: ByteArray, vol: Float): ShortArray {
        // Integer division drops a trailing odd byte: 5 bytes give 2 samples.
        val out = ShortArray(pcm.size / 2)
        for (i in out.indices) {
            // The low byte is masked to stop sign extension. The high byte keeps its sign, so
            // 0xFF,0xFF reads as -1.
            val s = (pcm[i * 2].toInt() and 0xff) or (pcm[i * 2 + 1].toInt() shl 8)
            // The clamp prevents wrap-around: 20000 at vol 2.0 gives 40000, stored as 32767.
            out[i] = (s.toShort() * vol).toInt().coerceIn(-32768, 32767).toShort()
        }
        return out
    }

    /**
     * Re-probe gate: after a failed speak, [allow] stays false for a pause
     * that depends on the failure kind. A successful speak ([ok]) clears
     * the gate immediately.
     */
    class Gate(private val now: () -> Long = { System.currentTimeMillis() }) {
        private var blockedUntil = 0L
        // ok() leaves this unchanged, so it holds the most recent failure even after a success.
        var lastKind = RelayBrainTransport.SpeakFail.UNAVAILABLE
            private set

        // blockedUntil starts at 0, so the first attempt is always allowed.
        fun allow(): Boolean = now() >= blockedUntil

        fun ok() { blockedUntil = 0L }

        fun failed(kind: RelayBrainTransport.SpeakFail) {
            lastKind = kind
            val pause = when (kind) {
                RelayBrainTransport.SpeakFail.LIMIT -> 10 * 60_000L
                RelayBrainTransport.SpeakFail.AUTH -> 5 * 60_000L
                RelayBrainTransport.SpeakFail.UNAVAILABLE -> 60_000L
                RelayBrainTransport.SpeakFail.NOT_READY -> 30_000L
                RelayBrainTransport.SpeakFail.OFFLINE -> 20_000L
            }
            // Each failure replaces the previous pause, even a longer one: LIMIT then OFFLINE
            // leaves only a 20 s block.
            blockedUntil = now() + pause
        }
    }
}
