/*
 * Keeps one P-256 signing key pair in the Android Keystore under a fixed alias, creates it once
 * for enrollment, exposes its public half as base64url JWK coordinates and signs request bodies
 * through RelayProtocol.sign. createForEnrollment must run before publicIdentity, sign or
 * signSpeak, which all throw while the alias is absent. Every call reopens the keystore, so no key
 * state is held in the object.
 */
package com.telrivex.jarvis

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.util.Base64

class RelayDeviceIdentity {
    companion object {
        private const val ALIAS = "adix_personal_relay_p256_v1"

        /** Big-endian coordinate to fixed 32 bytes, base64url without padding. */
        private fun publicIdentityCoordinate(bytes: ByteArray): String {
            // BigInteger.toByteArray is two's complement, so a coordinate with its top bit set
            // comes back as 33 bytes with a leading zero, which is dropped here.
            val normalized = if (bytes.size == 33 && bytes[0] == 0.toByte()) bytes.copyOfRange(1, 33) else bytes
            require(normalized.size <= 32) { "Invalid P256 coordinate" }
            val fixed = ByteArray(32)
            // Shorter values are left-padded with zeros, so a 31-byte coordinate lands at offset
            // 1; 32 bytes encode to exactly 43 unpadded base64url characters.
            normalized.copyInto(fixed, 32 - normalized.size)
            return Base64.getUrlEncoder().withoutPadding().encodeToString(fixed)
        }
    }
    data class PublicIdentity(val x: String, val y: String) {
        init {
            // Matches the 43-character form built by publicIdentityCoordinate.
            require(Regex("[A-Za-z0-9_-]{43}").matches(x) && Regex("[A-Za-z0-9_-]{43}").matches(y)) {
                "Invalid public coordinates"
            }
        }
        /**
         * Members are in a fixed alphabetical order, so the same key always yields the same string
         * and fingerprint.
         */
        fun canonicalJwk(): String = """{"crv":"P-256","kty":"EC","x":"$x","y":"$y"}"""
        fun fingerprint(): String = RelayProtocol.sha256(canonicalJwk().toByteArray(Charsets.UTF_8))
    }
    private fun store() = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
    fun exists(): Boolean = store().containsAlias(ALIAS)

    fun createForEnrollment(): PublicIdentity {
        // Refuses to replace an existing key; a second call throws IllegalStateException.
        check(!store().containsAlias(ALIAS)) { "Relay identity already exists" }
        val spec = KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY)
            .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
            .setDigests(KeyProperties.DIGEST_SHA256)
            .setUserAuthenticationRequired(false)
            .build()
        KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore").run {
            initialize(spec); generateKeyPair()
        }
        return publicIdentity()
    }

    fun publicIdentity(): PublicIdentity {
        // The public key is read from the certificate the keystore stores for the alias.
        val key = store().getCertificate(ALIAS)?.publicKey as? ECPublicKey
            ?: error("Relay device is not enrolled")
        return PublicIdentity(
            publicIdentityCoordinate(key.w.affineX.toByteArray()),
            publicIdentityCoordinate(key.w.affineY.toByteArray()),
        )
    }

    fun sign(body: ByteArray): RelayProtocol.SignedHeaders {
        val key = store().getKey(ALIAS, null) as? PrivateKey ?: error("Relay device is not enrolled")
        return RelayProtocol.sign(body, key)
    }

    /** Same Android-held P256 key, but signed for the /v1/speak route. */
    fun signSpeak(body: ByteArray): RelayProtocol.SignedHeaders {
        val key = store().getKey(ALIAS, null) as? PrivateKey
            ?: error("Relay device is not enrolled")
        return RelayProtocol.sign(body, key, path = "/v1/speak")
    }
}
