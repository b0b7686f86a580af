/*
 * Enrolls this device's public key with the relay by POSTing its JWK and a pairing code, then maps
 * the HTTP status and the reply's error field to a category and a fixed user message. enroll
 * builds and sends the request; result checks the reply; failure picks the message. Only a 200
 * reply naming the expected fingerprint counts as accepted.
 */
package com.telrivex.jarvis

import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import org.json.JSONObject

class RelayEnrollmentClient(
    endpoint: String,
    private val opener: (URL) -> HttpURLConnection = { it.openConnection() as HttpURLConnection },
) {
    data class Result(
        val category: String,
        val accepted: Boolean,
        val message: String,
    )

    private val url = URL("${RelayEnrollmentStore.canonicalEndpoint(endpoint).removeSuffix("/v1/generate")}/v1/enroll")

    fun enroll(identity: RelayDeviceIdentity.PublicIdentity, pairing: String): Result {
        require(pairing.isNotBlank()) { "Pairing code required" }
        /**
         * The thread's interrupt flag is checked before connecting and again after the body is
         * sent.
         */
        if (Thread.currentThread().isInterrupted) throw CancellationException("Request cancelled")
        val body = JSONObject().put("publicJwk", JSONObject(identity.canonicalJwk())).toString()
            .toByteArray(Charsets.UTF_8)
        require(body.size <= 16 * 1024) { "Enrollment request too large" }
        val connection = opener(url)
        try {
            connection.requestMethod = "POST"
            // Redirects are not followed; a 3xx status ends up as relay_error.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 15_000
            connection.readTimeout = 30_000
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("x-pairing", pairing)
            connection.doOutput = true
            // Sends the body with a known length instead of buffering or chunking it.
            connection.setFixedLengthStreamingMode(body.size)
            connection.outputStream.use { it.write(body) }
            if (Thread.currentThread().isInterrupted) throw CancellationException("Request cancelled")
            val status = connection.responseCode
            // Opening either stream can throw, and errorStream can be null; both cases give an
            // empty body.
            val input = runCatching {
                if (status in 200..299) connection.inputStream else connection.errorStream
            }.getOrNull()
            val responseBody = input?.let {
                RelayBrainTransport.readBoundedError(it.bufferedReader(Charsets.UTF_8))
            } ?: ""
            return result(status, responseBody, identity.fingerprint())
        } finally {
            connection.disconnect()
        }
    }

    private fun result(status: Int, body: String, expectedFingerprint: String): Result {
        // Bodies over 4096 characters are not parsed and count as unparseable.
        val json = if (body.length <= 4_096) {
            runCatching { JSONObject(body) }.getOrNull()
        } else null
        val error = json?.optString("error")?.takeIf { it.isNotBlank() }
        val category = if (status == 200) {
            if (json == null) return failure("relay_error")
            val keys = json.keys().asSequence().toSet()
            // A success reply must contain exactly the single key fingerprint; any extra or
            // missing key is relay_error.
            if (keys != setOf("fingerprint")) return failure("relay_error")
            // A well-formed reply naming a different fingerprint is reported as owner_denied.
            if (json.optString("fingerprint") == expectedFingerprint) {
                return Result("enrolled", true, "Device enrollment accepted.")
            }
            "owner_denied"
        } else when {
            status == 403 && error == "owner_denied" -> "owner_denied"
            status == 410 && error == "enrollment_window_expired" -> "enrollment_window_expired"
            // error is non-null here because it matched a member of the set, and the server's own
            // code becomes the category.
            status == 429 && error in setOf("local_limit", "local_output_limit") -> error!!
            status == 503 && error == "relay_setup_pending" -> "relay_setup_pending"
            else -> "relay_error"
        }
        return failure(category)
    }

    // Each known category has a fixed message; any other category gets the generic connection
    // message.
    private fun failure(category: String): Result {
        val message = when (category) {
            "owner_denied" -> "Is device ko relay ne accept nahi kiya."
            "enrollment_window_expired" -> "Device connection ka approved time khatam ho gaya."
            "local_limit" -> "AI ki usage limit aa gayi. Abhi dobara request nahi bheji gayi."
            "local_output_limit" -> "AI ki usage limit aa gayi. Abhi dobara request nahi bheji gayi."
            "relay_setup_pending" -> "Adix AI ka connection abhi tayyar nahi hai."
            else -> "Adix AI ke connection mein dikkat aayi."
        }
        return Result(category, false, message)
    }
}
