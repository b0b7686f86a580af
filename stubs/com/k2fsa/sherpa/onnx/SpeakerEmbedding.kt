// Stand-in for sherpa-onnx's speaker embeddings (SpeakerEmbeddingExtractor and its config, the
// audio stream it reads, SpeakerEmbeddingManager), with the members SpeakerID calls. There is no
// model here: the embedding is the clip's spectral shape, the mean log energy of mel-spaced bands
// over 32 ms frames, centred on its own mean, so the same recording gives the same vector, voices of
// different pitch and timbre point different ways, and one voice's clips point alike.
package com.k2fsa.sherpa.onnx

import android.content.res.AssetManager
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sin

data class SpeakerEmbeddingExtractorConfig(
    val model: String = "",
    val numThreads: Int = 1,
    val debug: Boolean = false,
    val provider: String = "cpu",
)

/** Audio handed to an extractor: samples at one rate, then a finish mark. */
class OnlineStream {
    internal var samples = FloatArray(0)
    internal var sampleRate = 16000
    internal var finished = false
    private var released = false

    fun acceptWaveform(samples: FloatArray, sampleRate: Int) {
        check(!released) { "stream released" }
        this.samples += samples
        this.sampleRate = sampleRate
    }

    fun inputFinished() { finished = true }

    fun release() { released = true; samples = FloatArray(0) }
}

class SpeakerEmbeddingExtractor(
    @Suppress("UNUSED_PARAMETER") assetManager: AssetManager? = null,
    val config: SpeakerEmbeddingExtractorConfig,
) {
    fun dim(): Int = BANDS

    fun createStream(): OnlineStream = OnlineStream()

    /** Ready once the input is finished and holds at least a few frames. */
    fun isReady(stream: OnlineStream): Boolean =
        stream.finished && stream.samples.size >= frameOf(stream.sampleRate) * 4

    fun compute(stream: OnlineStream): FloatArray {
        val rate = stream.sampleRate
        val x = stream.samples
        val n = frameOf(rate)
        val hop = n / 2
        val edges = melEdges(rate, n)
        val sum = DoubleArray(BANDS)
        var frames = 0
        val re = DoubleArray(n); val im = DoubleArray(n)
        var start = 0
        while (start + n <= x.size) {
            var energy = 0.0
            for (i in 0 until n) {
                val w = 0.5 - 0.5 * cos(2 * PI * i / (n - 1))
                re[i] = x[start + i] * w; im[i] = 0.0
                energy += x[start + i] * x[start + i]
            }
            // Silent frames say nothing about the speaker.
            if (energy / n > 1e-6) {
                fft(re, im)
                for (b in 0 until BANDS) {
                    var p = 0.0
                    for (k in edges[b] until edges[b + 1]) p += re[k] * re[k] + im[k] * im[k]
                    sum[b] += ln(p + 1e-9)
                }
                frames++
            }
            start += hop
        }
        if (frames == 0) return FloatArray(BANDS)
        val mean = sum.sum() / (BANDS * frames)
        return FloatArray(BANDS) { (sum[it] / frames - mean).toFloat() }
    }

    private companion object {
        const val BANDS = 32

        /** Power-of-two frame of about 32 ms. */
        fun frameOf(rate: Int): Int { var n = 64; while (n < rate / 32) n *= 2; return n }

        /** FFT bin bounds of BANDS mel-spaced bands from 80 Hz to min(7600 Hz, Nyquist). */
        fun melEdges(rate: Int, n: Int): IntArray {
            fun mel(f: Double) = 2595 * kotlin.math.log10(1 + f / 700)
            fun hz(m: Double) = 700 * (10.0.pow(m / 2595) - 1)
            val lo = mel(80.0); val hi = mel(minOf(7600.0, rate / 2.0))
            val e = IntArray(BANDS + 1) { (hz(lo + (hi - lo) * it / BANDS) * n / rate).toInt().coerceIn(1, n / 2) }
            for (i in 1..BANDS) if (e[i] <= e[i - 1]) e[i] = e[i - 1] + 1
            return e
        }

        /** In-place radix-2 FFT. */
        fun fft(re: DoubleArray, im: DoubleArray) {
            val n = re.size
            var j = 0
            for (i in 1 until n) {
                var bit = n shr 1
                while (j and bit != 0) { j = j xor bit; bit = bit shr 1 }
                j = j or bit
                if (i < j) { var t = re[i]; re[i] = re[j]; re[j] = t; t = im[i]; im[i] = im[j]; im[j] = t }
            }
            var len = 2
            while (len <= n) {
                val ang = -2 * PI / len
                for (i in 0 until n step len) for (k in 0 until len / 2) {
                    val wr = cos(ang * k); val wi = sin(ang * k)
                    val a = i + k; val b = a + len / 2
                    val xr = re[b] * wr - im[b] * wi; val xi = re[b] * wi + im[b] * wr
                    re[b] = re[a] - xr; im[b] = im[a] - xi; re[a] += xr; im[a] += xi
                }
                len *= 2
            }
        }
    }
}

/** Named sets of embeddings of one dimension. */
class SpeakerEmbeddingManager(val dim: Int) {
    private val speakers = LinkedHashMap<String, List<FloatArray>>()

    @Synchronized
    fun add(name: String, embedding: Array<FloatArray>): Boolean {
        if (embedding.isEmpty() || embedding.any { it.size != dim }) return false
        speakers[name] = speakers[name].orEmpty() + embedding.map { it.copyOf() }
        return true
    }

    @Synchronized
    fun remove(name: String): Boolean = speakers.remove(name) != null

    @Synchronized
    fun contains(name: String): Boolean = name in speakers
}
