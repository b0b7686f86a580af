// Stand-in for the phone's AndroidKeyStore (Robolectric has none): a JCA provider named
// "AndroidKeyStore" that keeps keys in memory, registered by the run and test harness
// (StandIns.install). Key generation honours KeyGenParameterSpec's alias; the keys themselves are
// ordinary JDK keys, so the JDK's Cipher and Signature work with them.
package standins

import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Provider
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

class AndroidKeyStoreStandIn : Provider("AndroidKeyStore", "1.0", "in-memory AndroidKeyStore stand-in") {
    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyPairGenerator.EC", EcGenerator::class.java.name)
        put("KeyGenerator.AES", AesGenerator::class.java.name)
    }

    companion object {
        /** alias -> private/secret key and, for key pairs, the public key */
        internal val keys = Collections.synchronizedMap(LinkedHashMap<String, Pair<Key, PublicKey?>>())

        /** A fresh, empty key store: a phone whose app data was just cleared. */
        fun install() {
            keys.clear()
            Security.removeProvider("AndroidKeyStore")
            Security.insertProviderAt(AndroidKeyStoreStandIn(), 1)
        }

        // The spec may come from another class loader's KeyGenParameterSpec, so it is read by name.
        internal fun aliasOf(spec: AlgorithmParameterSpec): String =
            spec.javaClass.getMethod("getKeystoreAlias").invoke(spec) as String
        internal fun curveOf(spec: AlgorithmParameterSpec): AlgorithmParameterSpec =
            (spec.javaClass.getMethod("getAlgorithmParameterSpec").invoke(spec) as AlgorithmParameterSpec?)
                ?: ECGenParameterSpec("secp256r1")
    }

    /** Holds a key pair's public half where KeyStore.getCertificate hands it out. */
    class PublicKeyCertificate(private val key: PublicKey) : Certificate("AndroidKeyStore") {
        /**
         * The real store hands out a self-signed X.509 certificate, whereas this one encodes only
         * the public key, and both verify methods below accept any key without checking a
         * signature.
         */
        override fun getEncoded(): ByteArray = key.encoded
        override fun verify(key: PublicKey?) = Unit
        override fun verify(key: PublicKey?, sigProvider: String?) = Unit
        override fun toString() = "certificate of ${key.algorithm} key"
        override fun getPublicKey(): PublicKey = key
    }

    class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]?.first
        override fun engineGetCertificate(alias: String): Certificate? =
            keys[alias]?.second?.let { PublicKeyCertificate(it) }
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? =
            engineGetCertificate(alias)?.let { arrayOf(it) }
        /**
         * The real store reports the date the entry was created, whereas this stub returns the
         * current time on each call.
         */
        override fun engineGetCreationDate(alias: String): Date? = if (alias in keys) Date() else null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            keys[alias] = key to chain?.firstOrNull()?.publicKey
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        /**
         * The real store accepts trusted certificate entries, whereas here adding one throws and
         * isCertificateEntry is always false.
         */
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String) = alias in keys
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = alias in keys
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? =
            keys.entries.firstOrNull { it.value.second == cert.publicKey }?.key
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    }

    class EcGenerator : KeyPairGeneratorSpi() {
        private var alias: String? = null
        private var curve: AlgorithmParameterSpec = ECGenParameterSpec("secp256r1")
        override fun initialize(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("needs KeyGenParameterSpec")
        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
            alias = aliasOf(params); curve = curveOf(params)
        }
        override fun generateKeyPair(): KeyPair {
            val a = alias ?: error("KeyPairGenerator not initialized")
            // The first other provider that makes the curve (under Robolectric SunEC's default
            // set-up fails, as Conscrypt answers its parameter look-up first).
            val pair = Security.getProviders("KeyPairGenerator.EC").filter { it.name != "AndroidKeyStore" }.firstNotNullOf { p ->
                runCatching { java.security.KeyPairGenerator.getInstance("EC", p).apply { initialize(curve) } }.getOrNull()
            }.generateKeyPair()
            // These are ordinary JDK keys, so the private key's getEncoded yields its bytes,
            // whereas keys of the real store are not exportable and give null.
            keys[a] = pair.private to pair.public
            return pair
        }
    }

    class AesGenerator : KeyGeneratorSpi() {
        private var alias: String? = null
        private var size = 256
        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException("needs KeyGenParameterSpec")
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            alias = aliasOf(params)
            size = (params.javaClass.getMethod("getKeySize").invoke(params) as Int).takeIf { it > 0 } ?: 256
        }
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("needs KeyGenParameterSpec")
        override fun engineGenerateKey(): SecretKey {
            val a = alias ?: error("KeyGenerator not initialized")
            val key = javax.crypto.KeyGenerator.getInstance("AES", "SunJCE").apply { init(size) }.generateKey()
            keys[a] = key to null
            return key
        }
    }
}
