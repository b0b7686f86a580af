package com.telrivex.jarvis

/**
 * "Jawaab pehle, action phir" ke liye chhota logic. Is file mein koi
 * Android dependency nahi.
 *  - [Slot] sirf ek pending command rakhta hai; naya purane ko badal deta hai.
 *  - [shouldRunAction] aur [explanation] dono ek hi [Outcome] se nikalte hain.
 */
object MixedTurn {

    /** Provider ka guidance jawaab kis daur se guzra — action isi se nikalta hai. */
    enum class Outcome { ANSWERED, KEY_UNSET, FAILED, PARTIAL, CANCELLED }

    /** Sirf [Outcome.ANSWERED] par action chalta hai. */
    fun shouldRunAction(o: Outcome): Boolean = o == Outcome.ANSWERED

    /** Jab guidance poori nahi mili, ek chota, sach bayaan ki action kyun nahi hua.
     *  ANSWERED aur CANCELLED par kuchh nahi bolna. */
    fun explanation(o: Outcome, actionLabel: String): String? = when (o) {
        // CANCELLED stays silent like ANSWERED, but only ANSWERED lets the action run, so a
        // cancelled turn drops the action without a message.
        Outcome.ANSWERED, Outcome.CANCELLED -> null
        Outcome.KEY_UNSET ->
            "Jawab nahi de paaya kyunki AI abhi connect nahi hua, isliye $actionLabel nahi kiya. Sirf kaam bolo to wo kar dunga."
        Outcome.FAILED ->
            "Jawab nahi mil paaya, isliye $actionLabel nahi kiya. Dobara bolo."
        Outcome.PARTIAL ->
            "Jawab beech mein ruk gaya, isliye $actionLabel nahi kiya. Dobara bolo."
    }

    /** Action ka chota naam, [explanation] ke actionLabel ke liye. */
    fun label(cmd: PhoneControl.Cmd): String = when {
        cmd is PhoneControl.Cmd.YouTube -> "YouTube"
        cmd is PhoneControl.Cmd.OpenApp -> cmd.name
        // OpenSettings is matched by equality, not by type. Any other command falls back to the
        // generic "kaam".
        cmd == PhoneControl.Cmd.OpenSettings -> "Settings"
        else -> "kaam"
    }

    /**
     * Hamesha-ek wala pending slot. [take] hamesha clear bhi karta hai
     * (chahe command mile ya nahi mile).
     */
    class Slot {
        private var pending: PhoneControl.Cmd? = null

        /**
         * A second set before take overwrites the first command; only the latest one survives.
         */
        @Synchronized
        fun set(c: PhoneControl.Cmd) { pending = c }

        @Synchronized
        fun take(): PhoneControl.Cmd? {
            // The read and the clear happen under one lock, so two callers can never both receive
            // the same command.
            val c = pending
            pending = null
            return c
        }

        @Synchronized
        fun clear() { pending = null }

        @Synchronized
        fun has(): Boolean = pending != null
    }
}
