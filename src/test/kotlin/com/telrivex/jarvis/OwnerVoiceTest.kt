/*
 * Tests the owner-voice screen and speaker matching with synthetic voices fed through
 * Robolectric's AudioRecord shadow. voice builds repeatable clips whose pitch and formant peaks
 * differ between owner and guest. mic installs one of them as an endlessly looping microphone
 * source before the round button is tapped. Each test starts with the voiceprint forgotten and the
 * screen shown; three clips enrol the owner, and later recordings are scored as a match
 * percentage. Other tests check that leaving the screen stops the mic, that a quiet clip is
 * refused, and that a guest speaking in the chat sets the guest tone.
 */
package com.telrivex.jarvis

import android.Manifest
import android.os.Bundle
import android.speech.SpeechRecognizer
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowSpeechRecognizer
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin

/** Owner voice: clips recorded through AudioRecord (fed by Robolectric), voiceprint, test, forget. */
@RunWith(RobolectricTestRunner::class)
class OwnerVoiceTest {
    companion object {
        /** A voiced sound: harmonics of [f0] (with a slow vibrato) shaped by [formants], 4 s at 16 kHz. */
        fun voice(f0: Double, formants: List<Double>, seed: Int, amp: Double = 0.3): ShortArray {
            // 64000 samples, which is 4 s at 16 kHz.
            val n = 64000
            val rnd = java.util.Random(seed.toLong())
            val x = DoubleArray(n)
            var phase = 0.0
            // One gain per harmonic below 7000 Hz, so f0 of 100 gives k = 1..69. Each formant adds
            // 1/(1+d²), where d is the harmonic's distance from the formant in units of 12% of the
            // formant, so a harmonic sitting on a formant gets 1 from it. The sum is divided by
            // sqrt(k).
            val gains = (1 until (7000 / f0).toInt()).map { k ->
                formants.sumOf { f -> 1 / (1 + ((k * f0 - f) / (f * 0.12)).let { it * it }) } / Math.sqrt(k.toDouble())
            }
            for (i in 0 until n) {
                val t = i / 16000.0
                // Phase is accumulated rather than computed from t, so the 4% vibrato at 0.7 Hz
                // bends the pitch without jumps. The seed shifts its phase, which keeps the three
                // owner clips apart.
                phase += 2 * PI * f0 * (1 + 0.04 * sin(2 * PI * 0.7 * t + seed)) / 16000
                var s = 0.0
                for (k in gains.indices) s += gains[k] * sin((k + 1) * phase)
                // Harmonic k+1 uses the gain stored at index k, and the sum is scaled by a 4 Hz
                // envelope that swings between 0.2 and 1.0.
                x[i] = s * (0.6 + 0.4 * sin(2 * PI * 4 * t + seed))
            }
            // Falls back to 1.0 for an all-zero signal, so the division stays finite.
            val peak = x.maxOf { abs(it) }.takeIf { it > 0 } ?: 1.0
            // amp sets the peak level: 0.3 of full scale by default, and 0.01 (peaks near 328) in
            // the quiet test. Noise of 0.003 standard deviation is added before scaling and
            // clamping to 16-bit.
            return ShortArray(n) { ((amp * x[it] / peak + 0.003 * rnd.nextGaussian()) * 32767).toInt().coerceIn(-32768, 32767).toShort() }
        }

        /**
         * The owner clips share a pitch of 100 and one set of formants. The retest sits a few
         * percent higher on both, while the guest's pitch and formants lie far away.
         */
        val OWNER = List(3) { voice(100.0, listOf(300.0, 800.0, 1300.0), it) }
        val OWNER_AGAIN = voice(106.0, listOf(320.0, 820.0, 1350.0), 7)
        val GUEST = voice(280.0, listOf(2500.0, 3800.0, 5500.0), 9)

        /** The phone's mic hears [clip], over and over. */
        fun mic(clip: ShortArray) {
            // Shared across reads, so each read continues where the last one ended and wraps to
            // the clip's start.
            var pos = 0
            val source = object : ShadowAudioRecord.AudioRecordSource {
                override fun readInShortArray(a: ShortArray, off: Int, size: Int, blocking: Boolean): Int {
                    for (i in 0 until size) { a[off + i] = clip[pos]; pos = (pos + 1) % clip.size }
                    return size
                }
            }
            // Every AudioRecord created from now on reads from this source.
            ShadowAudioRecord.setSourceProvider { source }
        }
    }

    private lateinit var ui: Ui

    @Before fun show() {
        val a = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // Drops any voiceprint left by an earlier test before composing, so the screen opens in
        // its enrolling state.
        SpeakerID.forget(a)
        a.setContent { OwnerVoiceScreen(onBack = {}) }
        ui = Ui(a).also { it.idle() }
    }

    /** The round mic button: the one clickable without any text. */
    private fun tapMic() = ui.tapWhere { n ->
        n.config.getOrNull(SemanticsProperties.Text) == null && n.config.getOrNull(SemanticsProperties.EditableText) == null &&
            n.children.none { it.config.getOrNull(SemanticsProperties.Text) != null }
    }

    private fun record(clip: ShortArray, expect: String) {
        mic(clip); tapMic()
        assertTrue(ui.texts().toString(), ui.waitFor(expect, 10000))
    }

    /**
     * Parses the first "Match: N%" in the joined texts and throws if none is shown.
     */
    private fun match() = Regex("Match: (\\d+)%").find(ui.texts().joinToString())!!.groupValues[1].toInt()

    @Test fun threeClipsEnrollTestScoresOwnerAboveGuestAndForgetRemovesIt() {
        record(OWNER[0], "Clip 1 ho gaya")
        record(OWNER[1], "Clip 2 ho gaya")
        record(OWNER[2], "Ho gaya! Ab Adix AI aapki awaaz pehchanega")
        assertTrue(SpeakerID.isEnrolled(ui.activity))
        assertTrue(ui.has("Test: dabao aur bolo"))

        record(OWNER_AGAIN, "ye aapki hi awaaz hai")
        val owner = match()
        record(GUEST, "ye aapki awaaz nahi lag rahi")
        val guest = match()
        // The owner must score at least 60 and the guest below 40.
        assertTrue("owner $owner, guest $guest", owner >= 60 && guest < 40)

        ui.tap("Voiceprint hatao")
        assertTrue(ui.has("Voiceprint hata diya"))
        assertFalse(SpeakerID.isEnrolled(ui.activity))
        // Forgetting also deletes the stored voiceprint file.
        assertFalse(File(ui.activity.filesDir, "owner_voice.bin").exists())
        assertTrue(ui.has("Dabao aur 4 second bolo"))
    }

    @Test fun leavingDuringTheCountdownStopsTheMic() {
        // A mic that delivers its samples in real time, as a phone's does.
        val reads = java.util.concurrent.atomic.AtomicInteger()
        val source = object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(a: ShortArray, off: Int, size: Int, blocking: Boolean): Int {
                // Sleeps size/16 ms, the time that many samples take at 16 kHz; 1600 samples block
                // for 100 ms.
                reads.incrementAndGet(); Thread.sleep(size / 16L); return size
            }
        }
        ShadowAudioRecord.setSourceProvider { source }
        tapMic()
        assertTrue(ui.has("Bolte raho"))
        (ui.activity as ComponentActivity).setContent { }
        ui.idle()
        val left = reads.get()
        Thread.sleep(600)
        // No reads during the next 600 ms shows the recording loop ended with the screen.
        assertEquals(left, reads.get())
    }

    @Test fun quietClipIsNotKeptAndAskedAgain() {
        // The quiet clip is refused and not counted, so the next good clip is still reported as
        // clip 1.
        record(voice(100.0, listOf(300.0, 800.0, 1300.0), 1, amp = 0.01), "Awaaz saaf sunai nahi di")
        record(OWNER[0], "Clip 1 ho gaya")
        assertEquals(false, SpeakerID.isEnrolled(ui.activity))
    }

    @Test fun aGuestsTurnInAConversationReachesTheVerdictAndSetsTheGuestTone() {
        val a = ui.activity as ComponentActivity
        // Enrols directly, with each clip converted to floats in [-1, 1) at the capture rate; the
        // call is expected to return 3.
        assertEquals(3, SpeakerID.enrollOwner(a, OWNER.map { c -> FloatArray(c.size) { c[it] / 32768f } to AudioCapture.RATE }))
        // Cleared first, so only the guest's turn can set it.
        GeminiClient.guestTone = false
        shadowOf(a.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        Phone.addRecognitionService(a)
        a.setContent { ChatScreen(onBack = {}) }
        ui.idle()
        mic(GUEST)
        tapMic() // the chat's mic: hands-free listening starts, the turn's audio with it
        val r = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        r.triggerOnReadyForSpeech(Bundle())
        // The pause between ready and results gives the mic time to read guest samples for the
        // turn.
        Thread.sleep(300)
        r.triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("aaj ka plan kya hai")) })
        val end = System.currentTimeMillis() + 10000
        // Polls for up to 10 s, idling 100 ms at a time, until the verdict sets the guest tone.
        while (!GeminiClient.guestTone && System.currentTimeMillis() < end) ui.idle(100)
        assertTrue(GeminiClient.guestTone)
    }
}
