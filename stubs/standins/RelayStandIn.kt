// Stand-in for the personal relay server ("Adix Brain", RelayConfig.endpoint), served by StandIns'
// local server under StandIns.RELAY_HOST. /v1/enroll takes a device's public P-256 JWK against a
// pairing code the harness started it with (StandIns.RELAY_CODES; each code enrolls one device)
// and answers with the key's fingerprint. /v1/generate and /v1/speak verify every request's
// signature (SHA256withECDSA, r||s) over the canonical text against the enrolled keys, refuse
// stale times and reused nonces, then answer: generate with the same computed text as the Gemini
// stand-in as SSE, speak with PCM computed from the text. Errors are {"error": category}.
package standins

import com.sun.net.httpserver.HttpExchange
import org.json.JSONArray
import org.json.JSONObject
import java.math.BigInteger
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PublicKey
import java.security.Security
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import java.util.Base64
import java.util.Collections

object RelayStandIn {
    /** fingerprint -> enrolled device key */
    private val devices = Collections.synchronizedMap(LinkedHashMap<String, PublicKey>())
    /** pairing code -> fingerprint of the device it enrolled */
    private val usedCodes = Collections.synchronizedMap(HashMap<String, String>())
    private val seenNonces = Collections.synchronizedSet(HashSet<String>())
    private const val MAX_SKEW_MS = 5 * 60 * 1000L

    fun handle(ex: HttpExchange, path: String) {
        if (ex.requestMethod != "POST") return error(ex, 405, "method_not_allowed")
        val body = ex.requestBody.readBytes()
        when (path) {
            "/v1/enroll" -> enroll(ex, body)
            "/v1/generate", "/v1/speak" -> {
                val failure = verify(ex, path, body)
                if (failure != null) return error(ex, 401, failure)
                if (path == "/v1/generate") generate(ex, JSONObject(body.decodeToString())) else speak(ex, JSONObject(body.decodeToString()))
            }
            else -> error(ex, 404, "not_found")
        }
    }

    private fun error(ex: HttpExchange, code: Int, category: String) =
        StandIns.reply(ex, code, "application/json", JSONObject().put("error", category).toString().toByteArray())

    private fun enroll(ex: HttpExchange, body: ByteArray) {
        val code = ex.requestHeaders.getFirst("x-pairing")?.trim()
        if (!StandIns.accepted(StandIns.RELAY_CODES, code)) return error(ex, 403, "owner_denied")
        val jwk = runCatching { JSONObject(body.decodeToString()).getJSONObject("publicJwk") }.getOrNull()
            ?: return error(ex, 400, "bad_request")
        val x = jwk.optString("x"); val y = jwk.optString("y")
        if (jwk.optString("kty") != "EC" || jwk.optString("crv") != "P-256") return error(ex, 400, "bad_request")
        val key = runCatching { publicKey(x, y) }.getOrNull() ?: return error(ex, 400, "bad_request")
        val fingerprint = sha256("""{"crv":"P-256","kty":"EC","x":"$x","y":"$y"}""".toByteArray())
        // A code enrolls one device; the same device may ask again.
        val owner = usedCodes.putIfAbsent(code!!, fingerprint)
        if (owner != null && owner != fingerprint) return error(ex, 403, "owner_denied")
        devices[fingerprint] = key
        StandIns.reply(ex, 200, "application/json", JSONObject().put("fingerprint", fingerprint).toString().toByteArray())
    }

    /** Null when the request is signed by an enrolled device, fresh and not replayed. */
    private fun verify(ex: HttpExchange, path: String, body: ByteArray): String? {
        val time = ex.requestHeaders.getFirst("x-jarvis-time").orEmpty()
        val nonce = ex.requestHeaders.getFirst("x-jarvis-nonce").orEmpty()
        val signature = ex.requestHeaders.getFirst("x-jarvis-signature").orEmpty()
        if (devices.isEmpty()) return "device_not_enrolled"
        if (!time.matches(Regex("[0-9]{13}")) || Math.abs(System.currentTimeMillis() - time.toLong()) > MAX_SKEW_MS) return "stale_request"
        if (!nonce.matches(Regex("[A-Za-z0-9_-]{24,64}"))) return "bad_nonce"
        val sig = runCatching { Base64.getUrlDecoder().decode(signature) }.getOrNull()
        if (sig == null || sig.size != 64) return "invalid_signature"
        val canonical = listOf("jarvis-relay-v1", "POST", path, time, nonce, sha256(body)).joinToString("\n").toByteArray()
        val signedBy = devices.values.toList().any { key ->
            runCatching {
                Signature.getInstance("SHA256withECDSA").run { initVerify(key); update(canonical); verify(der(sig)) }
            }.getOrDefault(false)
        }
        if (!signedBy) return "invalid_signature"
        if (!seenNonces.add(nonce)) return "bad_nonce"
        return null
    }

    private fun generate(ex: HttpExchange, body: JSONObject) {
        if (body.optString("model") !in setOf("gemini-3.5-flash", "gemini-3.5-flash-lite") ||
            body.optString("operation") !in setOf("chat", "analyze", "studio") || body.optJSONArray("contents") == null
        ) return error(ex, 400, "bad_request")
        StandIns.reply(ex, 200, "text/event-stream", GeminiStandIn.sseOf(GeminiStandIn.answerFor(body), "\n\n"))
    }

    private fun speak(ex: HttpExchange, body: JSONObject) {
        val text = body.optString("text").trim()
        if (text.isEmpty()) return error(ex, 400, "bad_request")
        ex.responseHeaders.set("x-sample-rate", "24000")
        StandIns.reply(ex, 200, "application/octet-stream", StandIns.pcmFor(text, 24000))
    }

    private fun publicKey(x: String, y: String): PublicKey {
        val dec = Base64.getUrlDecoder()
        val xb = dec.decode(x); val yb = dec.decode(y)
        require(xb.size == 32 && yb.size == 32)
        val spec = Security.getProviders("AlgorithmParameters.EC").firstNotNullOf { p ->
            runCatching {
                val params = AlgorithmParameters.getInstance("EC", p).apply { init(ECGenParameterSpec("secp256r1")) }
                    .getParameterSpec(ECParameterSpec::class.java)
                ECPublicKeySpec(ECPoint(BigInteger(1, xb), BigInteger(1, yb)), params)
            }.getOrNull()
        }
        return KeyFactory.getInstance("EC").generatePublic(spec)
    }

    /** r||s (two 32-byte halves) as the DER sequence the JCA verifiers take. */
    private fun der(sig: ByteArray): ByteArray {
        fun int(half: ByteArray): ByteArray = BigInteger(1, half).toByteArray().let { byteArrayOf(2, it.size.toByte()) + it }
        val body = int(sig.copyOfRange(0, 32)) + int(sig.copyOfRange(32, 64))
        return byteArrayOf(0x30, body.size.toByte()) + body
    }

    private fun sha256(bytes: ByteArray) =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it.toInt() and 255) }
}
