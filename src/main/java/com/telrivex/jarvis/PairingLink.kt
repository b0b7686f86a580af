package com.telrivex.jarvis

/**
 * Parses a pairing deep link of the form:
 *
 *     adixai2://pair/ADXP...        ("ADXP" followed by 28 letters or digits)
 */
object PairingLink {

    /**
     * Anchored and case-sensitive: exactly 32 characters, "ADXP" plus 28 ASCII letters or digits.
     */
    private val CODE = Regex("^ADXP[A-Za-z0-9]{28}$")

    /** True if the string is a well-formed pairing code. */
    fun isCode(text: String?): Boolean = text != null && CODE.matches(text.trim())

    /**
     * Pull the pairing code out of `adixai2://pair/<code>`.
     * Returns null for any other URI, a bad code, or no code at all.
     */
    fun fromUri(scheme: String?, host: String?, code: String?): String? {
        // Scheme and host are compared exactly and case-sensitively.
        if (scheme != "adixai2" || host != "pair") return null
        // Surrounding whitespace is trimmed off the returned code.
        return code?.trim()?.takeIf(::isCode)
    }
}
