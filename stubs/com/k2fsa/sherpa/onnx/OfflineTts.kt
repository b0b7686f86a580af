// Stand-in for sherpa-onnx's offline text-to-speech (com.k2fsa.sherpa.onnx.OfflineTts and its
// configs), which no registry here serves. It "loads" a VITS/Piper model by checking the model and
// tokens files exist and reading the model's sample rate ("sample_rate=N" in the model file's head,
// 22050 when absent), then computes float samples from the text at that rate: one short tone per
// character, its pitch from the character, its length scaled by 1/speed. Called members only.
package com.k2fsa.sherpa.onnx

import java.io.File

data class OfflineTtsVitsModelConfig(
    var model: String = "",
    var tokens: String = "",
    var dataDir: String = "",
)

data class OfflineTtsModelConfig(
    var vits: OfflineTtsVitsModelConfig = OfflineTtsVitsModelConfig(),
    var numThreads: Int = 1,
    var debug: Boolean = false,
)

data class OfflineTtsConfig(
    var model: OfflineTtsModelConfig = OfflineTtsModelConfig(),
    var maxNumSentences: Int = 1,
)

class GeneratedAudio(val samples: FloatArray, val sampleRate: Int)

class OfflineTts(var config: OfflineTtsConfig) {
    private val sampleRate: Int

    init {
        val vits = config.model.vits
        val model = File(vits.model)
        require(model.isFile) { "model not found: ${vits.model}" }
        require(File(vits.tokens).isFile) { "tokens not found: ${vits.tokens}" }
        val head = model.inputStream().use { s -> ByteArray(4096).let { b -> String(b, 0, maxOf(0, s.read(b)), Charsets.ISO_8859_1) } }
        sampleRate = Regex("sample_rate=(\\d+)").find(head)?.groupValues?.get(1)?.toInt() ?: 22050
    }

    fun generate(text: String, sid: Int = 0, speed: Float = 1.0f): GeneratedAudio {
        val perChar = (sampleRate / 20 / speed.coerceAtLeast(0.1f)).toInt()
        val out = FloatArray(text.length * perChar)
        text.forEachIndexed { n, c ->
            val f = 150.0 + (c.code % 50) * 10 + sid * 5
            for (i in 0 until perChar) out[n * perChar + i] = (Math.sin(2 * Math.PI * f * i / sampleRate) * 0.3).toFloat()
        }
        return GeneratedAudio(out, sampleRate)
    }

    fun release() {}
}
