/*
 * Drives a SpeechEngine against Robolectric's TextToSpeech, SpeechRecognizer and AudioTrack
 * shadows, and checks what gets spoken by the phone voice, what gets played as raw audio and what
 * status reaches the callbacks. Before each test, setUp resets the process, clears the Gemini key
 * property and registers an audio listener. It then builds an activity, wires the callbacks into
 * the events log, the listening flag and the done counter, and completes the shared TTS init by
 * hand. Tests then call the engine and assert on those fields, the TTS shadow's spoken list and
 * the audioBytes count, polling with waitUntil wherever speech finishes later.
 */
package com.telrivex.jarvis

import android.content.Context
import android.os.Bundle
import android.os.Looper
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import androidx.activity.ComponentActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech
import standins.StandIns
import java.time.Duration

/** The speech engine as ChatScreen creates and drives it, on Robolectric's TTS and recognizer. */
@RunWith(RobolectricTestRunner::class)
class SpeechEngineTest {
    private lateinit var activity: ComponentActivity
    private lateinit var engine: SpeechEngine
    /**
     * Ordered log of callback hits, each as "state:", "result:" or "error:" followed by the
     * message; the assertions read it and waitUntil prints it on timeout.
     */
    private val events = mutableListOf<String>()
    /**
     * Set by a state message starting with "Sun ra" and cleared by any result or error, so it
     * tracks whether the engine says it is listening.
     */
    private var listening = false
    /**
     * Counts onSpeechDone calls; each reply turn that closes adds one, so the tests wait for done
     * to reach the number of replies they started.
     */
    private var done = 0
    private var audioBytes = 0
    /**
     * Sums the size of every buffer written to any AudioTrack; the lock on the test instance keeps
     * the sum consistent if writes arrive from more than one thread.
     */
    private val audio = ShadowAudioTrack.OnAudioDataWrittenListener { _, bytes, _ -> synchronized(this) { audioBytes += bytes.size } }

    @Before
    fun setUp() {
        Phone.freshProcess()
        // With no Gemini key, replies fall back to the phone's voice unless a test sets a key
        // itself.
        System.clearProperty(StandIns.GEMINI_KEYS)
        Phone.addOfflineVoices()
        // The registration is static on ShadowAudioTrack, so it is added before any speech and
        // removed in tearDown to keep later tests' bytes out of this sum.
        ShadowAudioTrack.addAudioDataListener(audio)
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        Phone.addRecognitionService(activity)
        // Wired as ChatScreen wires it.
        engine = SpeechEngine(activity)
        engine.onResult = { listening = false; events += "result:$it" }
        engine.onError = { listening = false; events += "error:$it" }
        // For example, "Sun rahi hoon..." sets listening to true, which the recognizer test checks
        // right after onReadyForSpeech.
        engine.onState = { events += "state:$it"; if (it.startsWith("Sun ra")) listening = true }
        engine.onSpeechDone = { done++ }
        engine.initTts()
        // Robolectric never finishes TTS init on its own; reporting SUCCESS to the instance
        // initTts just created lets the engine speak at once.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
    }

    @After
    fun tearDown() {
        engine.shutdown()
        ShadowAudioTrack.removeAudioDataListener(audio)
    }

    /**
     * Reads the newest TTS instance, so if the engine replaced its voice engine, the words spoken
     * by the replacement are what count.
     */
    private fun spoken() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).spokenTextList

    private fun waitUntil(ms: Long = 15000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!cond() && System.currentTimeMillis() < end) {
            // Each round advances the main looper's clock by 50 ms and also sleeps 20 ms of real
            // time, so both posted tasks and work that needs wall-clock time can finish.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(20)
        }
        // The condition is checked once more after the loop, so a condition met on the last round
        // still passes.
        assertTrue("timed out; events: $events", cond())
    }

    @Test
    fun streamedReplyIsSpokenSentenceBySentenceOnce() {
        val turn = engine.beginReply()
        engine.beginSpeechTurn("girl", turn)
        // Each call passes the whole reply so far rather than a delta, for example "Namaste dost.
        // Aaj mau"; an unfinished tail such as "Aaj mau" must not be spoken until a later call
        // completes it.
        for (soFar in listOf("Namaste dost.", "Namaste dost. Aaj mau", "Namaste dost. Aaj mausam achha hai! Chalo")) {
            engine.enqueueStreamingReply("girl", soFar, turn)
        }
        // This text ends without punctuation, so "Chalo ghoomne" is released only when
        // endSpeechTurn closes the turn.
        engine.enqueueStreamingReply("girl", "Namaste dost. Aaj mausam achha hai! Chalo ghoomne", turn)
        engine.endSpeechTurn(turn)
        // No Gemini key: each sentence falls back to the phone's voice, in order, once.
        waitUntil { done == 1 }
        assertEquals(listOf("Namaste dost.", "Aaj mausam achha hai!", "Chalo ghoomne"), spoken())
    }

    @Test
    fun aVoiceEngineThatFailedToStartIsStartedAgainForTheNextReply() {
        // A second engine whose TTS creation can be told apart from the instance that setUp
        // already initialized.
        val fresh = SpeechEngine(activity).apply { onSpeechDone = { done++ } }
        fun newEngineAfter(old: TextToSpeech): TextToSpeech {
            // Compares by identity, because only a newly created TTS instance means the engine
            // started its voice again.
            waitUntil { ShadowTextToSpeech.getLastTextToSpeechInstance() !== old }
            return ShadowTextToSpeech.getLastTextToSpeechInstance()
        }
        val shared = ShadowTextToSpeech.getLastTextToSpeechInstance()
        fresh.speakReply("girl", "Pehli baat.", fresh.beginReply())
        val failed = newEngineAfter(shared)
        // The failed init closes that reply's turn synchronously: done is checked right away, with
        // no waiting.
        shadowOf(failed).onInitListener.onInit(TextToSpeech.ERROR)
        assertEquals(1, done) // that reply's turn closes without speech
        fresh.speakReply("girl", "Doosri baat.", fresh.beginReply())
        // The next reply must build a third instance rather than reuse the failed one.
        val next = newEngineAfter(failed)
        shadowOf(next).onInitListener.onInit(TextToSpeech.SUCCESS)
        waitUntil { done == 2 }
        // Only the second reply is spoken; the first reply, lost with the failed engine, is not
        // replayed.
        assertEquals(listOf("Doosri baat."), shadowOf(next).spokenTextList)
        // tearDown shuts down only the shared engine, so this one is shut down here.
        fresh.shutdown()
    }

    @Test
    fun recognizedSpeechReachesOnResultAfterTheListeningStatus() {
        engine.enableHandsfree()
        val r = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        r.triggerOnReadyForSpeech(Bundle())
        assertTrue(listening)
        r.triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("kal ka mausam batao")) })
        // Only result events and listening states are kept, so other status messages cannot
        // disturb the expected order.
        assertEquals(listOf("state:Sun rahi hoon...", "result:kal ka mausam batao"), events.filter { it.startsWith("result") || it.contains("Sun ra") })
        assertTrue(!listening)
    }

    @Test
    fun silenceIsRetriedFiveTimesThenTheSessionStops() {
        engine.enableHandsfree()
        repeat(6) {
            // Each error goes to the newest recognizer, and the 4 s of looper time after it lets
            // any delayed restart run before the next error.
            shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        }
        // Six silences give five retry notices; the sixth ends the session with the error checked
        // below.
        assertEquals(5, events.count { it.contains("Kuch sunai nahi diya; phir sun") })
        assertEquals("error:Kuch samajh nahi aaya. Dobara bolo.", events.last { it.startsWith("error") })
    }

    @Test
    fun naturalGeminiVoicePlaysAndARefusedKeyFallsBackToThePhoneVoice() {
        System.setProperty(StandIns.GEMINI_KEYS, "gemini-test-key")
        // While the property and the saved key agree, the natural Gemini voice is used.
        ApiKeyStore.android(activity).upsert("Gemini", "gemini-test-key")
        engine.speakReply("girl", "Kal dhoop niklegi.", engine.beginReply())
        waitUntil { done == 1 }
        // Every byte played equals the PCM that StandIns.pcmFor yields for this text at 24000, and
        // the phone voice stays silent.
        assertEquals(StandIns.pcmFor("Kal dhoop niklegi.", 24000).size, audioBytes)
        assertEquals("Gemini Sulafat", NaturalSpeech.lastUsed)
        assertEquals(emptyList<String>(), spoken())

        // The same saved key now disagrees with the property, so it is refused and the phone voice
        // speaks instead.
        System.setProperty(StandIns.GEMINI_KEYS, "another-key")
        engine.speakReply("girl", "Phir milte hain.", engine.beginReply())
        waitUntil { done == 2 }
        assertEquals(listOf("Phir milte hain."), spoken())
        assertTrue(events.any { it.startsWith("state:Gemini key sahi nahi hai") })
    }

    @Test
    fun piperVoiceIsDownloadedAndSpokenOffline() {
        NaturalVoices.select(activity.getSharedPreferences("jarvis2", Context.MODE_PRIVATE), "girl", "p_priyamvada")
        PiperVoiceEngine.downloadNow(activity, "girl")
        // The download may take long, so this waits up to 60 s until the voice is ready and no
        // download is still running.
        waitUntil(60000) { PiperVoiceEngine.isReady(activity, "girl") && !PiperVoiceEngine.isDownloading("girl") }
        val text = "\u0928\u092e\u0938\u094d\u0924\u0947 \u0926\u094b\u0938\u094d\u0924"
        engine.speakReply("girl", text, engine.beginReply())
        waitUntil { done == 1 }
        assertEquals("Offline Priyamvada", NaturalSpeech.lastUsed)
        // The text has 12 characters, and 22050 / 20 is 1102 in integer division, so the expected
        // count is 12 × 1102 × 4 = 52896 bytes.
        assertEquals(text.length * (22050 / 20) * 4, audioBytes)
        assertEquals(emptyList<String>(), spoken())
    }
}
