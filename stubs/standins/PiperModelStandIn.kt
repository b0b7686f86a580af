// Stand-in for the Piper voice downloads (github.com .../releases/download/tts-models/<name>.tar.bz2),
// served by StandIns' local server. It builds the .tar.bz2 on request with commons-compress: a
// directory <name>/ holding the .onnx model (over 10 MB: a header naming the voice and its sample
// rate, which the sherpa-onnx OfflineTts stand-in reads, then zero padding), tokens.txt and
// espeak-ng-data/hi_dict, the files PiperVoiceEngine checks before loading a voice.
package standins

import com.sun.net.httpserver.HttpExchange
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream
import java.io.ByteArrayOutputStream

object PiperModelStandIn {
    private const val PREFIX = "/k2-fsa/sherpa-onnx/releases/download/tts-models/"
    private val built = HashMap<String, ByteArray>()

    fun handle(ex: HttpExchange, path: String) {
        val name = path.removePrefix(PREFIX).removeSuffix(".tar.bz2")
        if (!path.startsWith(PREFIX) || !path.endsWith(".tar.bz2") || !name.startsWith("vits-piper-") || '/' in name)
            return StandIns.reply(ex, 404, "text/plain", "Not Found".toByteArray())
        val archive = synchronized(built) { built.getOrPut(name) { archive(name) } }
        StandIns.reply(ex, 200, "application/octet-stream", archive)
    }

    private fun archive(name: String): ByteArray {
        val model = name.removePrefix("vits-piper-") + ".onnx"
        val head = "piper voice=$name sample_rate=22050\n".toByteArray()
        val onnx = head.copyOf(10_000_000 + 1024)
        val tokens = (listOf("_", " ") + ('a'..'z').map { "$it" } + (0x0900..0x097F).map { it.toChar().toString() })
            .mapIndexed { i, t -> "$t $i" }.joinToString("\n", postfix = "\n").toByteArray()
        val out = ByteArrayOutputStream()
        TarArchiveOutputStream(BZip2CompressorOutputStream(out)).use { tar ->
            fun dir(p: String) { tar.putArchiveEntry(TarArchiveEntry("$p/")); tar.closeArchiveEntry() }
            fun file(p: String, bytes: ByteArray) {
                tar.putArchiveEntry(TarArchiveEntry(p).apply { size = bytes.size.toLong() })
                tar.write(bytes); tar.closeArchiveEntry()
            }
            dir(name); dir("$name/espeak-ng-data")
            file("$name/$model", onnx)
            file("$name/tokens.txt", tokens)
            file("$name/espeak-ng-data/hi_dict", "hi ${name.length}\n".toByteArray())
        }
        return out.toByteArray()
    }
}
