package com.telrivex.jarvis

import android.content.Context
import com.k2fsa.sherpa.onnx.SpeakerEmbeddingExtractor
import com.k2fsa.sherpa.onnx.SpeakerEmbeddingExtractorConfig
import com.k2fsa.sherpa.onnx.SpeakerEmbeddingManager
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * On-device voice-print (speaker) recognition with sherpa-onnx and a speaker-embedding
 * model. "Does this voice match the enrolled owner?" is answered by comparing an
 * embedding of the new audio against the enrolled ones.
 *
 * Scope: this is an ACOUSTIC match to the enrolled profile. It is NOT liveness
 * detection: a high-quality recording/clone of the owner's voice could pass.
 *
 * Everything here is best-effort: if the model asset/lib cannot load, callers get
 * null / UNKNOWN.
 */
object SpeakerID {
    private const val MODEL_ASSET = "eres2net_voxceleb.onnx"
    private const val STORE = "owner_voice.bin"
    const val OWNER = "owner"

    /** Similarity at or above this counts as the owner. */
    const val VERIFY_THRESHOLD = 0.60f
    /** Below this the voice is taken as a guest. Between the two thresholds the verdict is UNKNOWN. */
    private const val GUEST_THRESHOLD = 0.40f

    enum class Verdict { OWNER, GUEST, UNKNOWN }

    private var extractor: SpeakerEmbeddingExtractor? = null
    private var manager: SpeakerEmbeddingManager? = null

    /** Lazily build the extractor. Returns false if the model/lib cannot load on this device. */
    @Synchronized
    private fun ensure(ctx: Context): Boolean {
        if (extractor != null) return true
        return try {
            val cfg = SpeakerEmbeddingExtractorConfig(model = MODEL_ASSET, numThreads = 2, debug = false)
            val ex = SpeakerEmbeddingExtractor(ctx.assets, cfg)
            extractor = ex
            manager = SpeakerEmbeddingManager(ex.dim())
            // This runs after `manager` is set, because load() returns early when it is null.
            load(ctx)
            true
        } catch (e: Throwable) {
            // Both fields are reset, so every later call retries loading the model from scratch.
            // Throwable, so a native library that fails to link also reads as unavailable.
            extractor = null; manager = null; false
        }
    }

    /** Public readiness probe. */
    fun available(ctx: Context): Boolean = ensure(ctx)
    fun isEnrolled(ctx: Context): Boolean = ensure(ctx) && manager?.contains(OWNER) == true

    /** Embedding of a clip, or null when the extractor is missing, the clip is too short or extraction fails. */
    private fun embedding(pcm: FloatArray, sampleRate: Int): FloatArray? {
        val ex = extractor ?: return null
        // The integer math keeps this at 1.5 s for any rate, e.g. 24000 samples at 16000 Hz.
        if (pcm.size < sampleRate * 3 / 2) return null // < 1.5 s: not enough audio to score
        val stream = ex.createStream()
        return try {
            stream.acceptWaveform(pcm, sampleRate)
            stream.inputFinished()
            if (!ex.isReady(stream)) null else ex.compute(stream)
        } catch (e: Exception) {
            null
        } finally {
            // The native stream is released even when extraction throws or the clip is not ready.
            stream.release()
        }
    }

    /** Enroll/replace the owner from several clips. Returns how many produced a usable
     *  embedding (0 when they could not be stored); all of them are registered under the same name. */
    @Synchronized
    fun enrollOwner(ctx: Context, clips: List<Pair<FloatArray, Int>>): Int {
        if (!ensure(ctx)) return 0
        val m = manager ?: return 0
        // The owner is removed before scoring the clips. If no clip is usable, the in-memory owner
        // is gone and isEnrolled is false, while any stored file is left as it was.
        m.remove(OWNER)
        val good = ArrayList<FloatArray>()
        for ((pcm, sr) in clips) {
            embedding(pcm, sr)?.let { good.add(it) }
        }
        if (good.isNotEmpty()) {
            m.add(OWNER, good.toTypedArray())
            // Scoring reads the file, so an enrollment that could not be stored is not one.
            if (!save(ctx, good)) { m.remove(OWNER); return 0 }
        }
        return good.size
    }

    /**
     * The boundaries go to the owner: 0.60 is OWNER, 0.40 is UNKNOWN, 0.39 is GUEST.
     */
    fun verdict(sim: Float?): Verdict = when {
        sim == null -> Verdict.UNKNOWN
        sim >= VERIFY_THRESHOLD -> Verdict.OWNER
        sim < GUEST_THRESHOLD -> Verdict.GUEST
        else -> Verdict.UNKNOWN
    }

    /** Best cosine similarity of the live utterance against any enrolled owner vector. Null =
     *  not enrolled / engine unavailable / audio too short. */
    @Synchronized
    fun ownerSimilarity(ctx: Context, pcm: FloatArray, sampleRate: Int): Float? {
        if (!ensure(ctx) || !isEnrolled(ctx)) return null
        val e = embedding(pcm, sampleRate) ?: return null
        // Scores come from the vectors stored in the file, not from the manager. The manager is
        // only consulted through isEnrolled.
        val stored = loadEmbeddings(ctx)
        if (stored.isEmpty()) return null
        var best = 0f
        for (s in stored) best = max(best, cosine(e, s))
        return best
    }

    private fun cosine(a: FloatArray, b: FloatArray): Float {
        var dot = 0f; var na = 0f; var nb = 0f
        val n = min(a.size, b.size)
        for (i in 0 until n) { dot += a[i] * b[i]; na += a[i] * a[i]; nb += b[i] * b[i] }
        // A zero-norm vector scores 0, which verdict() reads as GUEST. Mapped scores are never
        // below 0, so `best` can start at 0 in ownerSimilarity.
        if (!(na > 0f && nb > 0f)) return 0f
        val s = dot / (sqrt(na.toDouble()).toFloat() * sqrt(nb.toDouble()).toFloat())
        // Thresholds are on this mapped scale: 0.60 here is a raw cosine of 0.20, and 0.40 is a
        // raw cosine of -0.20.
        return (s + 1f) / 2f // map cosine [-1,1] → [0,1]
    }

    // ---- persistence: a count, then each enrolled vector as a length-prefixed float32 list.
    // A corrupt file degrades to "no stored embeddings", never a crash. ----

    private fun storeFile(ctx: Context) = File(ctx.filesDir, STORE)

    private fun save(ctx: Context, embs: List<FloatArray>): Boolean {
        return try {
            // DataOutputStream writes big-endian, and loadEmbeddings reads the same layout back
            // with DataInputStream.
            DataOutputStream(FileOutputStream(storeFile(ctx)).buffered()).use { out ->
                out.writeInt(embs.size)
                for (e in embs) {
                    out.writeInt(e.size)
                    for (v in e) out.writeFloat(v)
                }
            }
            true
        } catch (e: Exception) {
            // A failed save leaves no stale or partial file behind; the owner enrolls again.
            storeFile(ctx).delete()
            false
        }
    }

    private fun loadEmbeddings(ctx: Context): List<FloatArray> {
        val f = storeFile(ctx)
        if (!f.exists()) return emptyList()
        return try {
            DataInputStream(FileInputStream(f).buffered()).use { inp ->
                val count = inp.readInt().coerceAtMost(32)
                buildList {
                    repeat(count) {
                        val len = inp.readInt()
                        val v = FloatArray(len) { inp.readFloat() }
                        add(v)
                    }
                }
            }
        } catch (e: Exception) {
            emptyList() // corrupt/partial file → no stored embeddings
        }
    }

    private fun load(ctx: Context) {
        val m = manager ?: return
        val embs = loadEmbeddings(ctx)
        if (embs.isNotEmpty()) m.add(OWNER, embs.toTypedArray())
    }

    @Synchronized
    fun forget(ctx: Context) {
        // The file is deleted even when the engine never loaded and `manager` is null.
        manager?.remove(OWNER)
        try { storeFile(ctx).delete() } catch (_: Exception) {}
    }
}
