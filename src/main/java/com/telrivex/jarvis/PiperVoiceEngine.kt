package com.telrivex.jarvis

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.k2fsa.sherpa.onnx.OfflineTts
import com.k2fsa.sherpa.onnx.OfflineTtsConfig
import com.k2fsa.sherpa.onnx.OfflineTtsModelConfig
import com.k2fsa.sherpa.onnx.OfflineTtsVitsModelConfig
import java.io.BufferedInputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Collections
import java.util.concurrent.Executors
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream

/**
 * PIPER NEURAL VOICE — the human upgrade over Android's bundled (robotic) TTS.
 *
 * Uses Piper VITS models (Hindi-capable, so it speaks Hindi AND the Hindi words
 * inside Hinglish with a real accent), run fully OFFLINE through sherpa-onnx.
 *
 * Design constraints:
 *  - NEVER blocks: engine init, downloads and audio all run on background threads.
 *  - INTERRUPTIBLE: playback is a streaming AudioTrack we can kill instantly the
 *    moment the user taps/speaks (bumping playGen aborts in-flight utterances too).
 *  - DATA-POLITE: a model is ~64MB; we download ONCE in the background (first time
 *    it's actually needed), never on every run, never per-word.
 *  - SAFE: any error -> caller falls back to the built-in TTS. Jarvis always talks.
 */
object PiperVoiceEngine {

    /**
     * tarName is both the archive's base name and the directory it extracts to; modelFile is the
     * .onnx file inside that directory.
     */
    data class Voice(val key: String, val tarName: String, val modelFile: String)

    private val VOICES = mapOf(
        "girl" to Voice("girl", "vits-piper-hi_IN-priyamvada-medium", "hi_IN-priyamvada-medium.onnx"),
        "boy" to Voice("boy", "vits-piper-hi_IN-rohan-medium", "hi_IN-rohan-medium.onnx")
    )

    @Volatile private var tts: OfflineTts? = null          // loaded engine (cached in RAM)
    @Volatile private var ttsVoice: String? = null          // which voice "tts" holds
    @Volatile private var downloading: String? = null       // voice currently downloading
    @Volatile private var failedOnce = Collections.synchronizedSet(mutableSetOf<String>()) // don't hammer broken links

    @Volatile private var playGen = 0                       // bump to interrupt
    @Volatile private var currentTrack: AudioTrack? = null

    /**
     * One download at a time on io; player runs utterances strictly in queue order.
     */
    private val io = Executors.newSingleThreadExecutor()    // downloads + engine init
    private val player = Executors.newSingleThreadExecutor()// sequential playback

    /** UI hook for status lines. */
    var onStatus: ((String) -> Unit)? = null

    private const val BASE_URL =
        "https://github.com/k2-fsa/sherpa-onnx/releases/download/tts-models/"

    private fun root(ctx: Context) = File(ctx.filesDir, "piper")
    private fun voiceDir(ctx: Context, v: Voice) = File(root(ctx), v.tarName)

    fun isReady(ctx: Context, avatar: String): Boolean {
        val v = VOICES[avatar] ?: return false
        val d = voiceDir(ctx, v)
        // A model under 10 MB, or missing tokens or Hindi espeak data, counts as not ready, so a
        // truncated or partial extraction is never loaded.
        return File(d, v.modelFile).length() > 10_000_000 &&
               File(d, "tokens.txt").exists() &&
               File(d, "espeak-ng-data/hi_dict").exists()
    }

    fun isDownloading(avatar: String) = downloading == avatar

    /** True if the model download failed for this gender before. */
    fun hasFailed(avatar: String) = failedOnce.contains(avatar)

    /** Manual retry: clear the failed flag and start a fresh download, ignoring the
     *  metered-network guard (they just explicitly asked for it right now). */
    fun downloadNow(ctx: Context, avatar: String) {
        failedOnce.remove(avatar)
        ensureAsync(ctx, avatar, userConsentedMobileData = true)
    }

    /**
     * Background-fetch the model for this gender the first time it's needed.
     * Safe to call repeatedly: no-op if present, already downloading, or recently failed.
     * Route through mobile data only when the user explicitly OK'd it (64MB once).
     */
    /** [userConsentedMobileData] = the user explicitly tapped a download button, so the
     *  metered/data guard should NOT silently block the start — they just chose
     *  mobile data themselves. The auto path (boot, voice switch) keeps the guard. */
    fun ensureAsync(ctx: Context, avatar: String, userConsentedMobileData: Boolean = false) {
        val v = VOICES[avatar] ?: return
        // A voice that failed stays skipped until downloadNow clears its mark.
        if (isReady(ctx, avatar) || downloading == avatar || failedOnce.contains(avatar)) return
        // NEVER spend the user's mobile data without consent — only auto-start on
        // Wi-Fi or an Ethernet/unmetered link. Tapping the button = explicit consent.
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network the capabilities are null, which counts as metered.
        val nc = cm.activeNetwork?.let { cm.getNetworkCapabilities(it) }
        val unmetered = nc?.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) == true
        if (!unmetered && !userConsentedMobileData) {
            onStatus?.invoke("Natural awaaz ke liye 64MB ka ek-baari download chahiye - Wi-Fi lagao, phir apne aap ho jayega.")
            return
        }
        // Set before queuing so a second call made before the job starts already sees the
        // download.
        downloading = avatar
        onStatus?.invoke("Natural awaaz download ho rahi hai (64MB, sirf ek baar)... tab tak purani awaaz chalegi.")
        io.execute {
            try {
                downloadAndExtract(ctx, v)
                // Drops the cached engine so the next speak builds it from the freshly extracted
                // files. Done on the player thread, which is the one that uses it.
                player.execute { tts?.release(); tts = null; ttsVoice = null }   // fresh load next time
                onStatus?.invoke("Natural awaaz taiyaar hai! Ab se yahi bolege.")
            } catch (e: Exception) {
                failedOnce.add(avatar)
                // Removes only this voice's files and archive; another voice already installed stays.
                voiceDir(ctx, v).deleteRecursively(); File(root(ctx), v.tarName + ".tar.bz2").delete()
                onStatus?.invoke("Natural awaaz download nahi ho paayi - purani awaaz hi chalegi. Baad mein phir koshish hogi.")
            } finally {
                downloading = null
            }
        }
    }

    private fun downloadAndExtract(ctx: Context, v: Voice) {
        root(ctx).mkdirs()
        val tmp = File(root(ctx), v.tarName + ".tar.bz2")
        val conn = (URL(BASE_URL + v.tarName + ".tar.bz2").openConnection() as HttpURLConnection).apply {
            connectTimeout = 20000; readTimeout = 30000; instanceFollowRedirects = true
        }
        // Copies in 256 KB chunks (1 shl 18 = 262144 bytes).
        conn.inputStream.use { input -> tmp.outputStream().use { out -> input.copyTo(out, 1 shl 18) } }

        TarArchiveInputStream(BZip2CompressorInputStream(BufferedInputStream(tmp.inputStream()))).use { tar ->
            var e = tar.nextEntry
            while (e != null) {
                val out = File(root(ctx), e.name)
                // zip-slip / path safety
                val rootPath = root(ctx).canonicalPath
                val outPath = out.canonicalPath
                // Canonical paths resolve ".." and links; any entry landing outside the piper
                // directory aborts extraction, which the caller records as a failure.
                if (outPath != rootPath && !outPath.startsWith(rootPath + File.separator)) throw SecurityException("bad tar entry")
                if (e.isDirectory) out.mkdirs() else {
                    out.parentFile?.mkdirs()
                    out.outputStream().use { os -> tar.copyTo(os, 1 shl 18) }
                }
                e = tar.nextEntry
            }
        }
        // The archive is deleted only after every entry is extracted.
        tmp.delete()
    }

    /** True if the text contains Devanagari - the only time we prefer the neural voice. */
    fun shouldSpeak(avatar: String, sentence: String): Boolean =
        VOICES.containsKey(avatar) && sentence.any { it.code in 0x0900..0x097F }

    /**
     * Speak `sentence` with neural voice. Calls onStarted when audio begins playing and
     * onDone(true) once it has played; onDone(false) on any failure (so callers can
     * fall back cleanly).
     */
    fun speak(ctx: Context, avatar: String, sentence: String,
              rateFactor: Float = 1.0f, volFactor: Float = 1.0f,
              onStarted: () -> Unit, onDone: (Boolean) -> Unit) {
        // interrupt() bumps playGen, so a queued or running job whose captured gen no longer
        // matches stops without calling onDone.
        val gen = playGen
        player.execute {
            if (gen != playGen) return@execute
            try {
                // A missing or unloadable model reports false so the caller can fall back; the gen
                // is rechecked because an interrupt may land while the engine loads.
                val engine = engineFor(ctx, avatar) ?: run { if (gen == playGen) onDone(false); return@execute }
                if (gen != playGen) return@execute

                // One combined factor per aspect: user's own voice setting times the
                // caller's factor.
                val settings = ctx.getSharedPreferences("jarvis2", Context.MODE_PRIVATE)
                // Saved setting times the caller's factor, e.g. 1.2 * 0.9 = 1.08.
                val speedMult = settings.getFloat("voice_speed", 1.0f) * rateFactor
                val volMult = settings.getFloat("voice_volume", 1.0f) * volFactor

                // sid 0, with `speed` scaling the tempo.
                val audio = engine.generate(sentence, 0, speedMult)
                // Near full volume the generated buffer is used as is; otherwise each sample is
                // scaled and clamped to -1..1, e.g. 0.8 * 0.5 = 0.4.
                val samples = if (volMult >= 0.999f) audio.samples
                    else FloatArray(audio.samples.size) { (audio.samples[it] * volMult).coerceIn(-1f, 1f) }
                // onDone(false) only reaches a caller whose utterance is still current.
                if (samples.isEmpty() || gen != playGen) { if (gen == playGen) onDone(false); return@execute }

                playBlocking(audio.sampleRate, samples, onStarted, gen)
                if (gen == playGen) onDone(true)
            } catch (e: Exception) {
                if (gen == playGen) onDone(false)
            }
        }
    }

    /** Kill any in-progress / pending neural utterance immediately. */
    fun interrupt() {
        // Bumping first makes every pending job stale before the track is touched.
        playGen++
        player.execute {
            currentTrack?.let { t ->
                runCatching { t.pause(); t.flush(); t.stop(); t.release() }
                currentTrack = null
            }
        }
    }

    private fun engineFor(ctx: Context, avatar: String): OfflineTts? {
        if (!isReady(ctx, avatar)) return null
        // Reused only for the same voice; a voice switch builds a new engine.
        if (tts != null && ttsVoice == avatar) return tts
        val v = VOICES[avatar] ?: return null
        val d = voiceDir(ctx, v)
        val vits = OfflineTtsVitsModelConfig(
            model = File(d, v.modelFile).absolutePath,
            tokens = File(d, "tokens.txt").absolutePath,
            dataDir = File(d, "espeak-ng-data").absolutePath   // Hindi grapheme->phoneme
        )
        val cfg = OfflineTtsConfig(
            model = OfflineTtsModelConfig(vits = vits, numThreads = 2, debug = false),
            maxNumSentences = 2
        )
        // A failed build returns null and leaves the previous engine in place; the old one is
        // released only after the new one exists.
        val created = runCatching { OfflineTts(config = cfg) }.getOrNull() ?: return null
        tts?.release()
        tts = created; ttsVoice = avatar
        return created
    }

    /** Streams samples in a blocking chunked write; returns when played out or interrupted. */
    private fun playBlocking(sampleRate: Int, samples: FloatArray, onStarted: () -> Unit, gen: Int) {
        // The buffer holds the whole utterance at 4 bytes per mono float sample, e.g. 22050
        // samples = 88200 bytes.
        val track = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANT)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build()
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setSampleRate(sampleRate)
                    .setEncoding(AudioFormat.ENCODING_PCM_FLOAT)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build()
            )
            .setBufferSizeInBytes(samples.size * 4)
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()
        currentTrack = track
        track.play()
        // Fires once play() starts, before any samples are written.
        onStarted()

        var written = 0
        while (written < samples.size) {
            val n = track.write(samples, written, samples.size - written, AudioTrack.WRITE_BLOCKING)
            // A zero or negative write ends feeding the track.
            if (n <= 0) break
            written += n
        }
        // wait for playback to complete (interrupt flushes early)
        val deadline = System.currentTimeMillis() + 30_000
        // For mono, head position in frames equals samples played; the 30 s deadline bounds the
        // wait if it never reaches the end, and an interrupt (a new playGen) ends it at once, so
        // the queued teardown runs.
        while (track.playbackHeadPosition < samples.size &&
               System.currentTimeMillis() < deadline && gen == playGen) {
            Thread.sleep(30)
        }
        runCatching { track.stop(); track.release() }
        // Clears the shared reference only if it still points at this track.
        if (currentTrack === track) currentTrack = null
    }
}
