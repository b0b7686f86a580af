package com.telrivex.jarvis

/** No encryption - values pass through unchanged. */
object PlainCipher : KeyCipher {
    /**
     * Identity mapping: decrypt(encrypt(x)) returns x unchanged for any string.
     */
    override fun encrypt(plain: String): String = plain
    override fun decrypt(blob: String): String = blob
}
