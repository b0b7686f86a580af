package com.telrivex.jarvis

/**
 * A single voice command that actually carries two instructions:
 *
 *     "kal popat tha toh agr case daal do aur tum device se woh app khol do"
 *
 * One half is a QUESTION Jarvis should answer; the other is a DEVICE ACTION it should do.
 *
 * Deliberately conservative. It only splits on an explicit connector, and only when one half parses
 * as a real device command and the other is a question of a few words. If anything is ambiguous it
 * returns null and the utterance takes its normal path, unchanged. A false positive here would
 * swallow a perfectly good question, so the bar is high.
 */
object MixedIntent {

    /**
     * question keeps the user's original casing; lowercase is only used to find the connector.
     */
    data class Split(val question: String, val action: PhoneControl.Cmd)

    /** Hindi "aur / phir / uske baad" connectors, tried in this order. */
    private val CONNECTORS = listOf(
        " aur ", " और ", " phir ", " फिर ", " fir ", " uske baad ", " उसके बाद "
    )

    /** Returns a [Split] only for a clean two-part command, otherwise null. */
    fun split(raw: String): Split? {
        val q = raw.trim()
        /**
         * Under 8 characters can't hold a connector with a part on each side.
         */
        if (q.length < 8) return null
        val lower = q.lowercase()
        /**
         * Connectors go in list order, first occurrence only, so " aur " splits before an earlier
         * " phir ".
         */
        for (sep in CONNECTORS) {
            val idx = lower.indexOf(sep)
            // A match at the very start leaves no left half.
            if (idx <= 0) continue
            val left = q.substring(0, idx).trim()
            val right = q.substring(idx + sep.length).trim()
            // The action can sit on either side ("open X and answer Y" or "answer Y, then open X"),
            // so accept whichever side is a real device command and treat the other as the question.
            pair(left, right)?.let { return it }
            // Left-as-question is tried first, so when both sides qualify the right side is the
            // action.
            pair(right, left)?.let { return it }
        }
        return null
    }

    /** Treat [actionPart] as the device command and [question] as the question, if and only if
     *  [actionPart] is a recognised device command AND [question] is itself a question of at least
     *  three words that is not a command of its own. */
    private fun pair(question: String, actionPart: String): Split? {
        // The question side must be a real sentence (a few words), not a dangling fragment.
        if (question.split(Regex("\\s+")).filter { it.isNotBlank() }.size < 3) return null
        // The question side must not itself be a device command or a language switch.
        if (PhoneControl.parse(question) != null) return null
        // A language-switch request keeps its own path instead of being answered as a question.
        if (LangSwitch.parse(question) != null) return null
        val action = PhoneControl.parse(actionPart) ?: return null
        // Only actions that are unambiguously "do something on the device" qualify.
        val safe = action is PhoneControl.Cmd.OpenApp ||
            action is PhoneControl.Cmd.OpenLastApp ||
            action is PhoneControl.Cmd.YouTube ||
            action == PhoneControl.Cmd.OpenSettings
        // Any other command PhoneControl returns rejects the split.
        if (!safe) return null
        return Split(question, action)
    }
}
