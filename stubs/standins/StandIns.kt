// The run and test harness's outside world: one local HTTP server (JDK's com.sun.net.httpserver)
// that stands in for the fixed https servers the app calls, and a URL handler that sends
// https://<host>/<path> to http://127.0.0.1:<port>/<host>/<path>, so the app's own addresses stay.
// Each stand-in server is a handler under its host's name (see the files beside this one). What
// the stand-ins accept (keys, pairing codes) is read from system properties at each request, so a
// test sets them with System.setProperty. No network is used.
package standins

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import java.util.concurrent.Executors

object StandIns {
    const val GEMINI_KEYS = "standins.gemini.keys"
    const val ELEVEN_KEYS = "standins.elevenlabs.keys"
    const val RELAY_CODES = "standins.relay.codes"
    const val RELAY_HOST = "relay.standin.local"
    const val PORT = "standins.port"

    /** Host name -> the stand-in that answers for it. */
    private val servers: Map<String, (HttpExchange, String) -> Unit> = mapOf(
        "generativelanguage.googleapis.com" to GeminiStandIn::handle,
        "geocoding-api.open-meteo.com" to OpenMeteoStandIn::handle,
        "api.open-meteo.com" to OpenMeteoStandIn::handle,
        "api.elevenlabs.io" to ElevenLabsStandIn::handle,
        "github.com" to PiperModelStandIn::handle,
        RELAY_HOST to RelayStandIn::handle,
    )

    /** Starts the server once per JVM, routes https to it, and installs a fresh AndroidKeyStore. */
    @Synchronized
    fun install(): Int {
        AndroidKeyStoreStandIn.install()
        System.getProperty(PORT)?.let { return it.toInt() }
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            try {
                val host = ex.requestURI.rawPath.removePrefix("/").substringBefore('/')
                val handler = servers[host]
                if (handler == null) reply(ex, 404, "text/plain", "no stand-in for $host".toByteArray())
                else handler(ex, ex.requestURI.rawPath.removePrefix("/$host"))
            } catch (e: Throwable) {
                try { reply(ex, 500, "text/plain", e.toString().toByteArray()) } catch (_: Throwable) {}
            } finally { ex.close() }
        }
        server.executor = Executors.newCachedThreadPool { r -> Thread(r, "stand-in server").apply { isDaemon = true } }
        server.start()
        val port = server.address.port
        System.setProperty(PORT, port.toString())
        URL.setURLStreamHandlerFactory { protocol ->
            if (protocol != "https") null else object : URLStreamHandler() {
                override fun openConnection(u: URL): URLConnection =
                    URL("http", "127.0.0.1", System.getProperty(PORT).toInt(), "/${u.host}${u.file}").openConnection()
            }
        }
        return port
    }

    fun reply(ex: HttpExchange, code: Int, type: String, body: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) ex.responseBody.use { it.write(body) }
    }

    fun accepted(property: String, key: String?): Boolean =
        !key.isNullOrBlank() && System.getProperty(property).orEmpty().split(',').any { it.isNotBlank() && it.trim() == key }

    /** Deterministic 16-bit little-endian PCM computed from [text]: one short tone per character. */
    fun pcmFor(text: String, rate: Int): ByteArray {
        val perChar = rate / 25
        val out = java.io.ByteArrayOutputStream()
        for (c in text) {
            val f = 200.0 + (c.code % 40) * 15
            for (i in 0 until perChar) {
                val v = (Math.sin(2 * Math.PI * f * i / rate) * 8000).toInt()
                out.write(v and 0xff); out.write((v shr 8) and 0xff)
            }
        }
        return out.toByteArray()
    }
}
