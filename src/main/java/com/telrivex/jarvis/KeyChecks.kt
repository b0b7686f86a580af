package com.telrivex.jarvis

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Checks a pasted key with the service itself before SetupScreen saves it: Gemini lists its
 * models, ElevenLabs reads the account, each with the key in its own header.
 */
object KeyChecks {
    enum class Result { VALID, INVALID, LIMITED, OFFLINE, SERVER_ERROR }

    /** A whole key: one run of key characters, no spaces, not too short. */
    fun looksLikeKey(text: String): Boolean = Regex("[A-Za-z0-9_\\-.]{20,200}").matches(text)

    /** Blocking network call; run it off the main thread. */
    fun check(service: String, key: String): Result {
        val (url, header) = when (service) {
            "ElevenLabs" -> "https://api.elevenlabs.io/v1/user" to "xi-api-key"
            else -> "https://generativelanguage.googleapis.com/v1beta/models" to "x-goog-api-key"
        }
        return try {
            val conn = URL(url).openConnection() as HttpURLConnection
            try {
                conn.requestMethod = "GET"; conn.connectTimeout = 8000; conn.readTimeout = 10000
                conn.setRequestProperty(header, key)
                when (conn.responseCode) {
                    200 -> Result.VALID
                    400, 401, 403 -> Result.INVALID
                    // A rate limit means the service knew the key.
                    429 -> Result.LIMITED
                    else -> Result.SERVER_ERROR
                }
            } finally { conn.disconnect() }
        } catch (e: IOException) { Result.OFFLINE }
    }

    fun message(service: String, result: Result): String = when (result) {
        Result.VALID -> "$service key sahi hai aur save ho gayi ✓"
        Result.LIMITED -> "$service key sahi hai (abhi limit aayi hui hai) aur save ho gayi ✓"
        Result.INVALID -> "$service ne ye key nahi maani. Key dobara copy karke paste karo."
        Result.OFFLINE -> "Key check nahi ho paayi - internet check karke dobara try karo."
        Result.SERVER_ERROR -> "$service server abhi jawab nahi de raha. Thodi der baad try karo."
    }

    fun shouldSave(result: Result): Boolean = result == Result.VALID || result == Result.LIMITED
}
