/*
 * Speaks one sentence in the voice chosen for an avatar. A Piper choice goes straight to
 * PiperVoiceEngine. Cloud choices run on the single player thread: a per-provider Gate decides
 * whether to call DirectSpeech, and returned PCM is played through an AudioTrack. On failure a
 * throttled notice is sent, then Piper plays as backup if it is ready, otherwise onDone(false)
 * hands the turn to the phone voice. The playGen counter is shared by every path: interrupt()
 * bumps it, and each queued job compares the value it captured before playing or reporting.
 */
package com.telrivex.jarvis

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import java.util.concurrent.Executors

/**
 * Cloud awaaz (Gemini/ElevenLabs) bajata hai; fail hone par offline Piper
 * backup, warna phone ki awaaz ke liye onDone(false).
 */
internal object NaturalSpeech {

    /**
     * One thread runs both cloud fetches and playback, so two cloud sentences never play over each
     * other and they keep their queue order.
     */
    private val player = Executors.newSingleThreadExecutor()
    /**
     * Generation number. Each speak/preview captures it, and a mismatch later means that request
     * was interrupted and its result must be dropped silently.
     */
    @Volatile private var playGen = 0     // interrupt() har baar ise badalta hai
    /**
     * Written by playPcm and cleared by playPcm or by interrupt's queued teardown, whichever runs
     * first.
     */
    @Volatile private var currentTrack: AudioTrack? = null
    @Volatile private var keyStore: ApiKeyStore? = null

    /** Har cloud provider ka apna Gate. */
    private val gates = mapOf(
        NaturalVoices.Kind.GEMINI to NaturalVoices.Gate(),
        NaturalVoices.Kind.ELEVEN to NaturalVoices.Gate(),
    )

    /** Pichhli baar chali awaaz ka naam ("Offline ...", "ElevenLabs ..."). */
    @Volatile
    var lastUsed: String = ""
        private set

    /**
     * The same prefs file holds the voice selection, the per-avatar ElevenLabs voice cache and
     * "voice_volume".
     */
    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences("jarvis2", Context.MODE_PRIVATE)
    fun selected(ctx: Context, avatar: String) = NaturalVoices.selected(prefs(ctx), avatar)

    /**
     * Builds the key store on first use from the application context and reuses it for every later
     * call.
     */
    private fun keys(ctx: Context): ApiKeyStore {
        keyStore?.let { return it }
        val store = ApiKeyStore.android(ctx.applicationContext)
        keyStore = store
        return store
    }

    /**
     * Any kind other than ELEVEN maps to "Gemini"; it is called only for cloud choices.
     */
    private fun providerName(k: NaturalVoices.Kind) =
        if (k == NaturalVoices.Kind.ELEVEN) "ElevenLabs" else "Gemini"

    /** Ek cloud provider se bolwao; result aur chali awaaz ka label. */
    private fun cloud(
        ctx: Context, choice: NaturalVoices.Choice, text: String,
    ): Pair<RelayBrainTransport.SpeakResult, String> {
        val store = keys(ctx)
        return if (choice.kind == NaturalVoices.Kind.GEMINI) {
            // A missing key or Gemini voice is passed on as an empty string, leaving the failure
            // kind to DirectSpeech.
            DirectSpeech.geminiSpeak(
                store.keyFor("Gemini").orEmpty(), choice.geminiVoice.orEmpty(), text,
            ) to "Gemini ${choice.label}"
        } else {
            val key = store.keyFor("ElevenLabs").orEmpty()
            val sp = prefs(ctx)
            // Voice id aur naam avatar ke hisaab se prefs mein cache hote hain.
            val idKey = "eleven_voice_id_${choice.avatar}"
            val nameKey = "eleven_voice_name_${choice.avatar}"
            var voiceId = sp.getString(idKey, null)
            var voiceName = sp.getString(nameKey, null) ?: "ElevenLabs"
            // There is no cached voice yet. A blank key fails as NOT_READY before any network
            // lookup.
            if (voiceId == null) {
                if (key.isBlank()) return RelayBrainTransport.SpeakResult.Failed(
                    RelayBrainTransport.SpeakFail.NOT_READY) to "ElevenLabs"
                val resolved = DirectSpeech.elevenVoiceFor(key, choice.avatar)
                // resolved.first is an optional (id, name) pair. When it is present, the name
                // replaces the "ElevenLabs" default and both are cached.
                voiceId = resolved.first?.let { (id, name) ->
                    voiceName = name
                    // Id aur naam ek saath save.
                    sp.edit().putString(idKey, id).putString(nameKey, name).apply()
                    id
                }
                // The lookup found nothing. Its own fail kind is reported, or UNAVAILABLE if it
                // gave none.
                if (voiceId == null) return RelayBrainTransport.SpeakResult.Failed(
                    resolved.second ?: RelayBrainTransport.SpeakFail.UNAVAILABLE) to "ElevenLabs"
            }
            val spoke = DirectSpeech.elevenSpeak(key, voiceId, text)
            // UNAVAILABLE par cached voice hata do, agli baar dobara dhundhi jaayegi.
            if (spoke is RelayBrainTransport.SpeakResult.Failed &&
                spoke.kind == RelayBrainTransport.SpeakFail.UNAVAILABLE)
                // Dropping the cache makes the next call resolve the voice again, instead of
                // repeating a dead id.
                sp.edit().remove(idKey).remove(nameKey).apply()
            spoke to "ElevenLabs $voiceName"
        }
    }

    /** Offline Piper awaaz ka naam, avatar ke hisaab se. */
    private fun piperLabel(avatar: String) =
        if (avatar == "boy") "Rohan" else "Priyamvada"

    /** Is turn mein cloud awaaz ya tayaar Piper awaaz chalegi ya nahi. */
    fun turnUsesNeural(ctx: Context, avatar: String): Boolean =
        selected(ctx, avatar).kind != NaturalVoices.Kind.PIPER ||
            PiperVoiceEngine.isReady(ctx, avatar)

    /** Cloud ke liye koi bhi non-blank sentence; Piper apna faisla khud karta hai. */
    fun shouldSpeak(ctx: Context, avatar: String, sentence: String): Boolean =
        if (selected(ctx, avatar).kind != NaturalVoices.Kind.PIPER) sentence.isNotBlank()
        else PiperVoiceEngine.shouldSpeak(avatar, sentence)

    /** Piper backup awaaz background mein tayaar karo. */
    fun prepareBackup(ctx: Context, avatar: String) {
        PiperVoiceEngine.ensureAsync(ctx, avatar)
    }

    /**
     * The counter is bumped at once, so a running playPcm leaves its wait loop within about 30 ms.
     * The track teardown is queued behind the current job.
     */
    fun interrupt() {
        playGen++
        PiperVoiceEngine.interrupt()
        player.execute {
            // runCatching covers a track that playPcm has already stopped and released.
            currentTrack?.runCatching {
                pause()
                flush()
                stop()
                release()
            }
            currentTrack = null
        }
    }

    @Volatile private var lastNoticeKind: RelayBrainTransport.SpeakFail? = null
    @Volatile private var lastNoticeAt = 0L

    /** Ek hi fail kind ka notice 30 second mein ek hi baar. */
    private fun notice(
        kind: RelayBrainTransport.SpeakFail,
        text: String,
        onNotice: (String) -> Unit,
    ) {
        val now = System.currentTimeMillis()
        // Example: UNAVAILABLE at t=0 is shown, again at 20 s it is suppressed, and at 31 s it is
        // shown. A different kind at 5 s is shown and restarts the window.
        if (kind == lastNoticeKind && now - lastNoticeAt < 30_000) return
        lastNoticeKind = kind
        lastNoticeAt = now
        onNotice(text)
    }

    /**
     * Chuni hui awaaz mein bolo. Cloud fail ho to notice, phir Piper backup
     * (agar tayaar ho), warna onDone(false).
     */
    fun speak(
        ctx: Context, avatar: String, sentence: String,
        rateFactor: Float = 1f, volFactor: Float = 1f,
        onStarted: () -> Unit, onDone: (Boolean) -> Unit, onNotice: (String) -> Unit,
    ) {
        // The generation is captured on the caller thread, before queuing, so an interrupt that
        // lands while this job waits in the queue is detected at 213.
        val gen = playGen
        val choice = selected(ctx, avatar)

        // The Piper path runs no gate, notice or generation check here.
        if (choice.kind == NaturalVoices.Kind.PIPER) {
            lastUsed = "Offline ${choice.label}"
            PiperVoiceEngine.speak(ctx, avatar, sentence, rateFactor, volFactor, onStarted, onDone)
            return
        }
        player.execute {
            if (gen != playGen) return@execute
            val girl = PersonaGender.isGirl(ctx)
            val gate = gates.getValue(choice.kind)
            // A closed gate skips the network entirely and reuses the gate's last failure kind,
            // which may be null.
            val reason = if (gate.allow()) {
                val (result, used) = cloud(ctx, choice, sentence)
                if (result is RelayBrainTransport.SpeakResult.Audio) {
                    gate.ok()
                    // Audio that arrives after an interrupt is discarded without calling onDone.
                    if (gen != playGen) return@execute  // beech mein interrupt hua
                    lastUsed = used
                    val vol = prefs(ctx).getFloat("voice_volume", 1f) * volFactor
                    // Any exception from building or feeding the AudioTrack counts as not played.
                    val played = runCatching {
                        playPcm(result.pcm, result.sampleRate, vol, gen, onStarted)
                    }.getOrDefault(false)
                    // An interrupted playback never gets onDone, because the new turn owns the
                    // callbacks.
                    if (gen == playGen) onDone(played)
                    return@execute
                }
                // Every non-Audio result is treated as Failed; any other subtype would throw
                // ClassCastException here.
                result as RelayBrainTransport.SpeakResult.Failed
                gate.failed(result.kind)
                result.kind
            } else {
                gate.lastKind
            }
            if (gen != playGen) return@execute
            // A null reason, as from a closed gate with no recorded kind, is reported as
            // UNAVAILABLE.
            val kind = reason ?: RelayBrainTransport.SpeakFail.UNAVAILABLE
            // Backup needs both the downloaded voice and Piper's own consent for this sentence.
            val usePiper = PiperVoiceEngine.isReady(ctx, avatar) &&
                PiperVoiceEngine.shouldSpeak(avatar, sentence)
            // The Piper name is passed only when backup will actually play, so the notice text
            // matches what happens next.
            val text = NaturalVoices.fallbackLine(
                kind, girl, if (usePiper) piperLabel(avatar) else null,
                providerName(choice.kind),
            )
            notice(kind, text, onNotice)
            if (usePiper) {
                lastUsed = "Offline ${piperLabel(avatar)} (backup)"
                PiperVoiceEngine.speak(ctx, avatar, sentence, rateFactor, volFactor, onStarted, onDone)
            } else {
                lastUsed = "Phone ki awaaz (backup)"
                onDone(false)
            }
        }
    }

    /** Settings preview: chuni hui awaaz seedha bajao aur haal onStatus par batao. */
    fun preview(
        ctx: Context, choice: NaturalVoices.Choice, text: String,
        onStatus: (String) -> Unit,
    ) {
        // Stops any speech first. The generation is read after the bump, so this preview is not
        // counted as interrupted.
        interrupt()
        val gen = playGen
        if (choice.kind == NaturalVoices.Kind.PIPER) {
            // A missing voice starts a background download and returns without playing.
            if (!PiperVoiceEngine.isReady(ctx, choice.avatar)) {
                onStatus("Priyamvada ki offline awaaz abhi phone mein download nahi hui (64MB, Wi-Fi par apne aap hoti hai).")
                PiperVoiceEngine.ensureAsync(ctx, choice.avatar)
                return
            }
            onStatus("Baj raha hai: Priyamvada (offline)")
            PiperVoiceEngine.speak(ctx, choice.avatar, text, 1f, 1f, {}) { ok ->
                if (!ok) onStatus("Priyamvada abhi chal nahi paayi.")
            }
            return
        }
        player.execute {
            // Preview calls the provider directly, bypassing its Gate, so a closed gate does not
            // block it and its result does not change the gate.
            val (result, used) = cloud(ctx, choice, text)
            if (gen != playGen) return@execute
            when (result) {
                is RelayBrainTransport.SpeakResult.Audio -> {
                    onStatus("Baj raha hai: $used")
                    val vol = prefs(ctx).getFloat("voice_volume", 1f)
                    // Playback errors are swallowed, and no status follows a successful or failed
                    // play.
                    runCatching {
                        playPcm(result.pcm, result.sampleRate, vol, gen, {})
                    }
                }
                is RelayBrainTransport.SpeakResult.Failed ->
                    onStatus("${NaturalVoices.reasonText(result.kind, providerName(choice.kind))} - ${choice.label} abhi sunai nahi de sakti.")
            }
        }
    }

    /**
     * 16-bit mono PCM bajata hai; poora likh paaya to true. Interrupt hone
     * (playGen badalne) ya 30 second baad intezaar band.
     */
    private fun playPcm(
        pcm: ByteArray, sampleRate: Int, volFactor: Float, gen: Int,
        onStarted: () -> Unit,
    ): Boolean {
        // The write and buffer maths treat samples as 16-bit values: 48,000 samples at 24 kHz is 2
        // s of audio and a 96,000-byte buffer.
        val samples = NaturalVoices.scalePcm(pcm, volFactor)
        // Empty audio, or an interrupt before the track exists, returns false without creating a
        // track.
        if (samples.isEmpty() || gen != playGen) return false
        val track = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANT)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setSampleRate(sampleRate)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build()
            )
            .setBufferSizeInBytes(samples.size * 2)   // poora PCM ek hi buffer mein
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()
        currentTrack = track
        // Playback starts before data is written, and onStarted fires as soon as play() returns.
        track.play()
        onStarted()
        var written = 0
        while (written < samples.size) {
            // Blocking writes. A zero or negative return (an error code) stops writing early, and
            // the method then returns false.
            val n = track.write(samples, written, samples.size - written, AudioTrack.WRITE_BLOCKING)
            if (n <= 0) break
            written += n
        }
        // For mono, playbackHeadPosition counts frames equal to samples, so this waits for the
        // last sample. Polling every 30 ms, it stops at 30 s or on interrupt.
        val deadline = System.currentTimeMillis() + 30_000
        while (track.playbackHeadPosition < samples.size &&
            System.currentTimeMillis() < deadline && gen == playGen) Thread.sleep(30)
        runCatching { track.stop(); track.release() }
        // The field is cleared only if it still points at this track; it may already be null from
        // interrupt's teardown.
        if (currentTrack === track) currentTrack = null
        // True means every sample was written, even if the wait for playback to finish was cut
        // short.
        return written >= samples.size
    }
}
