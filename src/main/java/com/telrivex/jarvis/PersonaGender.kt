package com.telrivex.jarvis

import android.content.Context
import android.content.SharedPreferences

/**
 * Chooses between the female and male persona wording for user-facing strings.
 */
object PersonaGender {

    /** The avatar pref "boy" selects the male persona; anything else
     *  (including an unset pref) keeps the female one. */
    fun isGirl(prefs: SharedPreferences): Boolean =
        prefs.getString("avatar", "girl") != "boy"

    /**
     * Reads the "jarvis2" prefs on every call, so an avatar change applies from the next call.
     */
    fun isGirl(ctx: Context): Boolean =
        isGirl(ctx.getSharedPreferences("jarvis2", Context.MODE_PRIVATE))

    /**
     * Every persona-dependent string goes through say(), so adding a persona means changing only
     * that one branch.
     */
    fun statusSpeaking(girl: Boolean): String =
        say(girl, "Adix bol rahi hai...", "Adix bol raha hai...")

    fun statusListening(girl: Boolean): String =
        say(girl, "Sun rahi hoon...", "Sun raha hoon...")

    fun statusThinking(girl: Boolean): String =
        say(girl, "Soch rahi hoon...", "Soch raha hoon...")

    fun handsfreeHint(girl: Boolean): String =
        say(girl,
            "Handsfree chalu hai - jawab ke baad phir sunungi. Rokne ke liye mic dabao.",
            "Handsfree chalu hai - jawab ke baad phir sununga. Rokne ke liye mic dabao.")

    /**
     * The name is inserted as given, with no escaping or quoting.
     */
    fun askOpen(name: String, girl: Boolean): String =
        say(girl,
            "$name kholun? Aap bol dijiye, main khol dun.",
            "$name kholun? Aap bol dijiye, main khol dunga.")

    fun openingNow(name: String, girl: Boolean): String =
        say(girl, "Ji sir, abhi $name khol rahi hoon.", "Ji sir, abhi $name kholta hoon.")

    /** gender-neutral (no pronoun) - identical for both personas. */
    fun openDeclined(name: String): String = "Theek hai sir, $name nahi khola."

    /** Returns [fem] for the female persona, otherwise [masc]. */
    fun say(girl: Boolean, fem: String, masc: String): String = if (girl) fem else masc
}
