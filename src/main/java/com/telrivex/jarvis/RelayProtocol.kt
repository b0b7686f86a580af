/*
 * Signs relay requests with an EC key and checks relay URLs. sign makes a base64url nonce from 24
 * random bytes and takes the time in milliseconds. canonical checks both and joins them with the
 * route and the body's sha256 hex. derToP1363 then reshapes the SHA256withECDSA DER signature into
 * 64 bytes, r then s, before base64url encoding.
 */
package com.telrivex.jarvis

import java.net.URI
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.Signature
import java.util.Base64

object RelayProtocol {
    data class SignedHeaders(val time: String, val nonce: String, val signature: String)

    fun validateEndpoint(value: String): URI = URI(value).also { uri ->
        require(uri.scheme == "https" && !uri.host.isNullOrBlank()) { "HTTPS relay required" }
        require(uri.rawUserInfo == null && uri.rawQuery == null && uri.rawFragment == null) { "Invalid relay URL" }
        require(uri.port == -1 || uri.port == 443) { "Invalid relay port" }
        require(uri.rawPath == "/v1/generate") { "Invalid relay route" }
    }

    /**
     * Masking with 255 turns a negative byte such as -1 into ff, so the 32-byte digest becomes 64
     * lowercase hex characters.
     */
    fun sha256(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") {
        "%02x".format(it.toInt() and 255)
    }

    fun canonical(time: String, nonce: String, body: ByteArray, path: String = "/v1/generate"): ByteArray {
        require(path == "/v1/generate" || path == "/v1/speak") { "Invalid relay route" }
        require(time.matches(Regex("[0-9]{13}"))) { "Invalid timestamp" }
        // The 24 random bytes from sign encode to 32 base64url characters, which falls inside this
        // 24..64 range.
        require(nonce.matches(Regex("[A-Za-z0-9_-]{24,64}"))) { "Invalid nonce" }
        // Six lines are joined by newlines with no trailing newline, and the body enters only
        // through its hash.
        return listOf("jarvis-relay-v1", "POST", path, time, nonce, sha256(body)).joinToString("\n").toByteArray(Charsets.UTF_8)
    }

    fun sign(body: ByteArray, key: PrivateKey, now: Long = System.currentTimeMillis(),
             random: SecureRandom = SecureRandom(), path: String = "/v1/generate"): SignedHeaders {
        val nonce = ByteArray(24).also(random::nextBytes).let {
            Base64.getUrlEncoder().withoutPadding().encodeToString(it)
        }
        val time = now.toString()
        val signer = Signature.getInstance("SHA256withECDSA")
        signer.initSign(key); signer.update(canonical(time, nonce, body, path))
        return SignedHeaders(time, nonce, Base64.getUrlEncoder().withoutPadding()
            .encodeToString(derToP1363(signer.sign())))
    }

    fun derToP1363(der: ByteArray): ByteArray {
        var offset = 0
        fun readByte(): Int { require(offset < der.size) { "Truncated DER" }; return der[offset++].toInt() and 255 }
        fun integer(): ByteArray {
            require(readByte() == 2) { "Invalid integer" }
            val length = readByte()
            // Up to 33 bytes allows a 32-byte P-256 value plus one leading zero that keeps it
            // positive.
            require(length in 1..33 && offset + length <= der.size) { "Invalid integer length" }
            var value = der.copyOfRange(offset, offset + length); offset += length
            require((value[0].toInt() and 0x80) == 0) { "Negative integer" }
            if (value.size > 1 && value[0] == 0.toByte()) {
                require((value[1].toInt() and 0x80) != 0) { "Nonminimal integer" }
                value = value.copyOfRange(1, value.size)
            }
            require(value.size <= 32 && value.any { it != 0.toByte() }) { "Invalid P256 integer" }
            // Left-pads the value to 32 bytes, so a 31-byte r gets one zero byte in front.
            return ByteArray(32).also { value.copyInto(it, 32 - value.size) }
        }
        require(readByte() == 0x30) { "Invalid sequence" }
        val sequenceLength = readByte()
        // Only the one-byte short length form is accepted, and it must cover every byte after the
        // two header bytes.
        require(sequenceLength < 128 && sequenceLength == der.size - 2) { "Invalid sequence length" }
        val result = integer() + integer()    // r and s
        require(offset == der.size) { "Trailing DER" }
        return result
    }
}
