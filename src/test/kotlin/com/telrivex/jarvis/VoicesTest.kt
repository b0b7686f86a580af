/*
 * Sets VoiceSettingsScreen as an activity's content, on a phone whose TTS holds four local voices
 * and one network voice, and checks the listing, searching and assigning of voices. It also checks
 * that a later SpeechEngine reply uses what was chosen. Because Robolectric leaves TTS init to the
 * test, ttsReady completes it for whichever instance was made last. Comparing that instance with
 * the newest one tells whether speech had to start the phone's voice. Choices are read back from
 * the jarvis2 preferences, and the offline voice downloads are awaited through PiperVoiceEngine.
 */
package com.telrivex.jarvis

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowTextToSpeech
import standins.StandIns
import java.util.Locale

/** Voices (Settings > Voices) set as an activity's content, with the phone's TTS holding a few voices. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h1280dp") // a tablet-sized screen, so the voice list below the settings shows whole
class VoicesTest {
    private lateinit var activity: ComponentActivity
    /**
     * A getter, so it always opens the jarvis2 file that the screen and the engine write.
     */
    private val prefs get() = activity.getSharedPreferences("jarvis2", Context.MODE_PRIVATE)
    /**
     * The sentence given to speakAs in two tests.
     */
    private val hindi = "नमस्ते, आज मौसम अच्छा है।"

    @Before fun phone() {
        StandIns.install()
        fun voice(name: String, tag: String, quality: Int, network: Boolean = false) =
            Voice(name, Locale.forLanguageTag(tag), quality, 200, network, setOf(if (network) "networkTts" else "embeddedTts"))
        // Two Hindi voices with different quality let the ordering be checked; the network voice
        // has the highest quality, yet it must be left out.
        listOf(voice("en-in-x-ene-local", "en-IN", 400), voice("hi-in-x-hic-local", "hi-IN", 300),
            voice("ta-in-x-tac-local", "ta-IN", 400), voice("hi-in-x-hia-local", "hi-IN", 400),
            voice("hi-in-x-hie-network", "hi-IN", 500, network = true)).forEach(ShadowTextToSpeech::addVoice)
        // Each voice's language is marked as available, so none is dropped for lack of language
        // support.
        listOf("hi-IN", "en-IN", "ta-IN").forEach { ShadowTextToSpeech.addLanguageAvailability(Locale.forLanguageTag(it)) }
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    }

    private fun show(): Ui {
        activity.setContent { VoiceSettingsScreen(onBack = {}) }
        return Ui(activity).also { it.idle() }
    }

    /** The phone's TTS engine finishes starting (Robolectric leaves that to the test). */
    private fun ttsReady(): TextToSpeech = ShadowTextToSpeech.getLastTextToSpeechInstance().also {
        shadowOf(it).onInitListener.onInit(TextToSpeech.SUCCESS)
    }

    /**
     * Keeps only row texts containing " · " and the part before it; for example "hi-in-x-hic-local
     * · ..." gives "hi-in-x-hic-local".
     */
    private fun rows(ui: Ui) = ui.texts().filter { " · " in it }.map { it.substringBefore(" · ") }

    @Test fun offlineVoicesListedByLanguageSearchedAssignedAndUsedForTheNextReply() {
        val ui = show()
        // The settings screen's own TTS, kept so that a new instance made by speech can be
        // recognized later.
        val screenTts = ttsReady()
        assertTrue(ui.texts().toString(), ui.waitFor("hi-in-x-hia-local"))
        // Hindi first (better quality first), then Tamil, then English; the network voice is left out.
        assertEquals(listOf("hi-in-x-hia-local", "hi-in-x-hic-local", "ta-in-x-tac-local", "en-in-x-ene-local"), rows(ui))
        // type replaces the field's whole text through SetText; "ta-IN" matches by locale tag, and
        // "hic" below matches by name.
        ui.type("ta-IN")
        assertEquals(listOf("ta-in-x-tac-local"), rows(ui))
        ui.type("hic")
        assertEquals(listOf("hi-in-x-hic-local"), rows(ui))
        // Only one row is left, so the single Assign button belongs to it.
        ui.tap("Assign")
        assertTrue(ui.has("Girl avatar ke liye hi-in-x-hic-local"))
        assertEquals("hi-in-x-hic-local", prefs.getString("voice_girl", null))
        // The assignment is stored twice: under voice_girl and under the Hindi-specific
        // voice_girl_hi key.
        assertEquals("hi-in-x-hic-local", prefs.getString("voice_girl_hi", null))

        // The next reply: no Gemini key, so the natural voice falls back to the phone's voice, the assigned one.
        val engine = SpeechEngine(activity)
        engine.speakAs("girl", hindi)
        // Waits until the engine has built its own TTS, which must then be initialized before it
        // can speak.
        assertTrue(ui.until(10000) { ShadowTextToSpeech.getLastTextToSpeechInstance() !== screenTts })
        val tts = ttsReady()
        assertTrue(ui.until(5000) { shadowOf(tts).lastSpokenText != null })
        assertEquals(hindi, shadowOf(tts).lastSpokenText)
        // The words spoken and the voice set on that TTS must both match the assignment.
        assertEquals("hi-in-x-hic-local", shadowOf(tts).currentVoice.name)
    }

    @Test fun premiumVoiceStaysLockedWhenTheAdGivesNoReward() {
        AdsConsent.start(activity) // as MainActivity's onCreate does
        val ui = show()
        ui.tap("Ad dekho, 24 ghante ke liye kholo")
        // No ad is available, so the screen reports this and nothing is unlocked.
        assertTrue(ui.waitFor("Abhi koi ad available nahi hai"))
        assertFalse(VoiceUnlock.isUnlocked(prefs))
        assertTrue(ui.has("Ad dekho, 24 ghante ke liye kholo"))
        // The girl's selection stays on the default g_sulafat.
        assertEquals("g_sulafat", NaturalVoices.selected(prefs, "girl").id)
    }

    @Test fun naturalVoiceChosenWithChunoIsUsedBySpeech() {
        // On Wi-Fi, so the offline voice picked downloads by itself.
        val cm = activity.getSystemService(ConnectivityManager::class.java)!!
        val wifi = ShadowNetworkCapabilities.newInstance()
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        // Marks the active network as not metered, the Wi-Fi condition under which the picked
        // voice downloads by itself.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, wifi)
        val ui = show()
        // Girl's rows: Sulafat (chosen), Aoede (premium), ElevenLabs, Priyamvada.
        ui.tapWhere(1) { n -> n.config.getOrNull(SemanticsProperties.Text)?.map { it.text } == listOf("Chuno") }
        assertTrue(ui.texts().toString(), ui.has("Offline - internet ke bina bhi  [CHUNI HUI]"))
        assertTrue(ui.until(60000) { PiperVoiceEngine.isReady(activity, "girl") })

        // Captured before speaking, so assertSame below proves that no new phone TTS was created.
        val screenTts = ShadowTextToSpeech.getLastTextToSpeechInstance()
        var playing = false
        // Only a true playback state is recorded; a later false does not clear it.
        val engine = SpeechEngine(activity).apply { onSpeechState = { if (it) playing = true } }
        engine.speakAs("girl", hindi)
        assertTrue(ui.until(10000) { playing })
        assertEquals("Offline Priyamvada", NaturalSpeech.lastUsed)
        assertSame(screenTts, ShadowTextToSpeech.getLastTextToSpeechInstance()) // the phone's voice was not needed
    }

    @Test fun rohanDownloadsFromTheStandInAndItsStatusChanges() {
        val ui = show()
        ui.tap("Boy")
        assertTrue(ui.has("Offline backup (Rohan): Boy ki ladke wali natural awaaz abhi download nahi hui"))
        ui.tap("Ladke ki natural awaaz abhi download karo")
        // Waits up to 60 s for the download to finish and the status line to change.
        assertTrue(ui.waitFor("Offline backup (Rohan): Boy ki natural ladke wali awaaz taiyaar hai", 60000))
        // Once the voice is ready, its download button disappears.
        assertFalse(ui.has("Ladke ki natural awaaz abhi download karo"))
        assertTrue(PiperVoiceEngine.isReady(activity, "boy"))

        // The girl's voice then fails to download (no network): Rohan stays installed.
        try {
            Phone.offline {
                PiperVoiceEngine.downloadNow(activity, "girl")
                // Waits until the girl's download is marked as failed and has stopped running.
                assertTrue(ui.until(10000) { PiperVoiceEngine.hasFailed("girl") && !PiperVoiceEngine.isDownloading("girl") })
            }
        } finally {
            // The failed mark is this process's; later tests start with none.
            (PiperVoiceEngine::class.java.getDeclaredField("failedOnce").apply { isAccessible = true }.get(null) as MutableSet<*>).clear()
        }
        // A failed download for one avatar leaves another avatar's installed voice ready.
        assertTrue(PiperVoiceEngine.isReady(activity, "boy"))
    }
}
