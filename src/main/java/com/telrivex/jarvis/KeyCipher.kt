package com.telrivex.jarvis

/** Turns a stored key into the blob kept on disk and back (ApiKeyStore). */
interface KeyCipher {
    fun encrypt(plain: String): String
    fun decrypt(blob: String): String
}
