/*
 * Sets VoiceHomeScreen as an activity's content and plays a whole voice turn through it: a
 * recognizer result goes in, the reply shows and is spoken, and any held action runs afterwards.
 * open supplies the Gemini key, completes the TTS init and then slips a listener in front of the
 * screen's own. That listener holds each finished utterance in talking until finishSpeaking
 * releases it, so a test can look at the screen while the voice is still speaking. hear delivers a
 * recognized phrase to the newest recognizer, and the navigation callbacks record in went which
 * screen the user left for.
 */
package com.telrivex.jarvis

import android.Manifest
import android.os.Bundle
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech
import standins.StandIns

/** Voice home set as an activity's content, hearing through Robolectric's recognizer and speaking through its TTS. */
@RunWith(RobolectricTestRunner::class)
class VoiceHomeTest {
    private lateinit var activity: ComponentActivity
    private lateinit var ui: Ui
    /**
     * Compose state: onCamera sets it to false, so the screen leaves composition, which the last
     * test relies on to see the recognizer destroyed and the TTS shut down.
     */
    private val shown = mutableStateOf(true)
    private var went = ""
    /** Utterances the phone voice has started but not yet finished, as a real voice takes time to speak. */
    private val talking = mutableListOf<String>()
    /**
     * The listener the screen registered, kept so that held start, done and error events can still
     * reach it.
     */
    private lateinit var voiceListener: UtteranceProgressListener

    @Before
    fun setUp() {
        Phone.freshProcess()
        // The property is set to the same value that open passes as the key; open("") runs with no
        // key at all.
        System.setProperty(StandIns.GEMINI_KEYS, "voice-key")
        Phone.addOfflineVoices()
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // Granted so the screen is allowed to listen through the microphone.
        shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        Phone.addRecognitionService(activity)
        ui = Ui(activity)
    }

    @After
    fun tearDown() { GeminiClient.apiKeyProvider = { "" } }

    private fun open(key: String) {
        // The provider returns exactly the given text; an empty string means no key.
        GeminiClient.apiKeyProvider = { key }
        activity.setContent {
            if (shown.value) VoiceHomeScreen(onChat = { went = "chat" }, onApps = { went = "apps" },
                onCamera = { went = "camera"; shown.value = false }, onVoices = { went = "voices" })
        }
        // Lets the first composition run, so the screen creates the TTS instance read on the next
        // line.
        ui.idle()
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        voiceListener = shadowOf(tts).utteranceProgressListener
        // Start and error events pass straight through, but done events are held, so the screen
        // keeps showing its speaking state until the test lets it finish.
        tts.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(id: String) = voiceListener.onStart(id)
            override fun onDone(id: String) { talking += id }
            @Deprecated("deprecated") override fun onError(id: String) = voiceListener.onError(id)
        })
    }

    private fun hear(text: String) {
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
            .triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text)) })
        ui.idle()
    }

    /** Lets the voice finish each utterance, including those the finished ones lead to. */
    private fun finishSpeaking() {
        // toList copies the held utterances, because finishing one can start the next sentence and
        // add to the list; 20 rounds of 100 ms give those chained utterances room to finish too.
        repeat(20) { ui.idle(100); talking.toList().forEach { talking.remove(it); voiceListener.onDone(it) } }
    }

    private fun spoken() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).spokenTextList

    @Test
    fun spokenQuestionIsAnsweredShownAndSpokenAsTheOrbGoesListeningSpeakingListening() {
        open("voice-key")
        assertTrue(ui.waitFor("Sun rahi hoon..."))
        hear("aaj ka mausam kaisa hai")
        assertTrue(ui.waitFor("Adix bol rahi hai..."))
        assertTrue(ui.has("Aapne kaha: aaj ka mausam kaisa hai. Pichhli 0 baatein yaad hain."))
        // While the reply is being spoken, the listening status must be hidden.
        assertTrue(!ui.has("Sun rahi hoon..."))
        finishSpeaking()
        assertTrue(ui.waitFor("Sun rahi hoon..."))
        // The reply is spoken as two utterances, split at the sentence boundary.
        assertEquals(listOf("Aapne kaha: aaj ka mausam kaisa hai.", "Pichhli 0 baatein yaad hain."), spoken())
    }

    @Test
    fun mixedTurnIsAnsweredFirstThenItsYouTubeActionRuns() {
        open("voice-key")
        hear("YouTube pe gaane chalao aur batao aaj kya din hai")
        // Only the question part of the mixed phrase is answered first.
        assertTrue(ui.waitFor("Aapne kaha: batao aaj kya din hai."))
        // peek leaves the queue untouched, and nothing is started while the answer is still being
        // spoken.
        assertNull(shadowOf(activity).peekNextStartedActivity())
        finishSpeaking()
        // The YouTube search starts only after the answer finishes, with "gaane" as its query.
        assertEquals("https://www.youtube.com/results?search_query=gaane", shadowOf(activity).nextStartedActivity.dataString)
        assertEquals(listOf("Aapne kaha: batao aaj kya din hai.", "Pichhli 0 baatein yaad hain.",
            "YouTube pe 'gaane' dhoondh rahi hoon."), spoken())
        assertTrue(ui.has("YouTube pe 'gaane' dhoondh rahi hoon."))
    }

    @Test
    fun withoutAnAnswerTheHeldActionIsDroppedAndTheReasonSpoken() {
        open("")
        hear("YouTube pe gaane chalao aur batao aaj kya din hai")
        finishSpeaking()
        assertNull(shadowOf(activity).nextStartedActivity)
        // The expected text comes from MixedTurn.explanation, so the test follows its wording; the
        // !! fails if it returns null.
        val why = MixedTurn.explanation(MixedTurn.Outcome.KEY_UNSET, "YouTube")!!
        assertTrue(ui.has(why))
        assertEquals(listOf(why), spoken())
    }

    @Test
    fun chipsAndTheOneShotMicWorkAndLeavingEndsTheHandsfreeSession() {
        open("voice-key")
        ui.tap("Voices"); assertEquals("voices", went)
        ui.tap("Chat"); assertEquals("chat", went)
        // Captured before the mic is tapped, so the destroyed check below applies to the
        // hands-free recognizer.
        val recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer()
        // The deck's mic asks once: hands-free steps aside and one utterance takes the same turn.
        ui.tap("Mic")
        assertTrue(ui.has("Mic band hai."))
        // The one-shot listen uses the newest recognizer, not the hands-free one.
        val once = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        once.triggerOnReadyForSpeech(Bundle()); ui.idle()
        assertTrue(ui.has("Sun rahi hoon..."))
        hear("kal ka plan kya hai")
        assertTrue(ui.waitFor("Aapne kaha: kal ka plan kya hai."))
        // Tapping Camera hides the screen through shown, and leaving composition must destroy the
        // recognizer and shut down the TTS.
        ui.tap("Camera")
        assertEquals("camera", went)
        assertTrue(shadowOf(recognizer).isDestroyed)
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isShutdown)
    }
}
