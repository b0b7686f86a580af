/*
 * Drives the chat screen inside a Robolectric ComponentActivity and checks typed turns,
 * attachments, phone commands, briefings and PDFs through visible texts, started intents, spoken
 * text, saved preferences and written files. Each test first calls open. It resets process state,
 * installs the key provider and an offline Hindi voice, and composes ChatScreen. It then fires the
 * text-to-speech init callback by hand on the last TextToSpeech instance created by that point.
 * reset afterwards restores the key provider and the media-command flag, because both live on
 * shared objects that outlive a single test.
 */
package com.telrivex.jarvis

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.net.Uri
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowTextToSpeech
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Locale

// A tall phone, so a whole conversation stays on screen without scrolling.
@Config(qualifiers = "w360dp-h2000dp")
@RunWith(RobolectricTestRunner::class)
class ChatScreenTest {
    /**
     * Set by open and then used to read the hosting activity's started intents, results, content
     * resolver, cache folder and preferences; it is uninitialised until open runs.
     */
    private lateinit var act: ComponentActivity

    /**
     * A null key reaches the provider as an empty string through orEmpty. initial, when given,
     * seeds the conversation with (flag, text) pairs passed straight to ChatScreen.
     */
    private fun open(key: String? = "chat-key", initial: List<Pair<Boolean, String>>? = null): Ui {
        Phone.freshProcess()
        // The property is always set to the same value, so a test that drops the key does it
        // through the provider alone.
        System.setProperty(standins.StandIns.GEMINI_KEYS, "chat-key")
        GeminiClient.apiKeyProvider = { key.orEmpty() }
        // The phone's offline Hindi voice.
        ShadowTextToSpeech.addVoice(Voice("hi-in-x-hie-local", Locale("hi", "IN"), Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, setOf("embeddedTts")))
        // setup() takes the activity through create, start and resume before any content is set.
        act = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        act.setContent { ChatScreen(onBack = {}, initial = initial) }
        val ui = Ui(act).also { it.idle() }
        // The phone's speech engine comes up, as the host's TextToSpeech service would report.
        ShadowTextToSpeech.getLastTextToSpeechInstance()?.let { shadowOf(it).onInitListener.onInit(TextToSpeech.SUCCESS) }
        return ui
    }

    /**
     * Both are global settings, so restoring them after every test keeps an empty key or the PDF
     * flag from leaking into later tests.
     */
    @After fun reset() { GeminiClient.apiKeyProvider = { "" }; FeatureFlags.VOICE_MEDIA_COMMANDS = false }

    private fun Ui.send(text: String) { type(text); tap("Send") }

    /**
     * Returns an empty list while no TextToSpeech exists, so waits built on it just keep polling.
     */
    private fun spoken(): List<String> =
        ShadowTextToSpeech.getLastTextToSpeechInstance()?.let { shadowOf(it).spokenTextList }.orEmpty()

    /**
     * Polls until some spoken utterance contains part, and returns whatever until reports so the
     * tests can assert on it.
     */
    private fun Ui.waitSpoken(part: String) = until { spoken().any { it.contains(part) } }

    @Test fun aTypedQuestionIsAnsweredWithTheLastTenTurnsShownAndSpoken() {
        // Fourteen seeded turns, flagged true on odd numbers, so more than ten exist before the
        // new question is sent.
        val ui = open(initial = (1..14).map { (it % 2 == 1) to "Baat number $it." })
        ui.send("Aaj kya padhna chahiye?")
        // The 20 s wait covers the asynchronous reply, which reports 10 remembered turns although
        // 14 were seeded plus the new one.
        assertTrue(ui.texts().toString(), ui.waitFor("Pichhli 10 baatein yaad hain.", 20000))
        // The echoed question ends in a period rather than the typed question mark.
        assertTrue(ui.has("Aapne kaha: Aaj kya padhna chahiye."))
        assertTrue(spoken().toString(), ui.waitSpoken("Aapne kaha: Aaj kya padhna chahiye."))
    }

    @Test fun withoutAKeyTheOfflineBrainOrTheNotConnectedLineAnswers() {
        val ui = open(key = null)
        ui.send("hello")
        // With an empty key, a greeting is still answered, carrying the offline marker.
        assertTrue(ui.waitFor("(AI abhi nahi mil raha, offline jawab)"))
        ui.send("Mera naya phone kaisa hai")
        // A question the offline answers don't cover falls back to the not-connected line.
        assertTrue(ui.texts().toString(), ui.waitFor("AI abhi connect nahi hua."))
    }

    @Test fun offlineTheRetryPauseLeavesTheScreenFree() {
        val ui = open()
        Phone.offline {
            // The longest the screen's thread is held by one step, from the send to the offline answer.
            var longest = 0L
            // Wraps one action in a wall-clock measurement and keeps the largest duration seen in
            // longest.
            fun step(act: () -> Unit) { val t = System.currentTimeMillis(); act(); longest = maxOf(longest, System.currentTimeMillis() - t) }
            step { ui.send("hello") }
            val end = System.currentTimeMillis() + 10000
            // Idles in 100 ms slices for up to 10 s, so a retry pause held on the screen's thread
            // would show as one long step rather than many short ones.
            while (!ui.has("(AI abhi nahi mil raha, offline jawab)") && System.currentTimeMillis() < end) step { ui.idle(100) }
            assertTrue(ui.texts().toString(), ui.has("(AI abhi nahi mil raha, offline jawab)"))
            // Any single step of 1500 ms or more fails; for example, a 1600 ms step reports "the
            // screen was held for 1600 ms".
            assertTrue("the screen was held for $longest ms", longest < 1500)
        }
    }

    @Test fun aPickedPhotoIsStagedAndSentAsInlineMedia() {
        val ui = open()
        val photo = Uri.parse("content://media/picker/0/com.android.providers.media.photopicker/media/7")
        // A 320x240 bitmap compressed at quality 90 gives real JPEG bytes for the attachment.
        val jpeg = ByteArrayOutputStream().also { Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
        // Every open of the URI gets a fresh stream over the same bytes.
        shadowOf(act.contentResolver).registerInputStreamSupplier(photo) { ByteArrayInputStream(jpeg) }
        ui.tap("+"); ui.tap("Photo")
        // The Photo entry must have launched an activity for a result; it is answered with
        // RESULT_OK and the photo URI, as a picker would.
        val asked = shadowOf(act).nextStartedActivityForResult
        shadowOf(act).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(photo))
        assertTrue(ui.waitFor("Photo chuni gayi"))
        ui.send("Isme kya hai")
        // The reply names the attachment's MIME type, showing the photo went out with the message.
        assertTrue(ui.texts().toString(), ui.waitFor("Mujhe image/jpeg mili", 20000))
        assertTrue(ui.has("Aapne kaha: Isme kya hai."))
    }

    @Test fun phoneCommandsFireTheirActionAndConfirm() {
        // All device state is arranged before open composes the screen: the call permission, an
        // installed app with a launcher activity, and a camera with a flash.
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        val insta = ComponentName("com.instagram.android", "com.instagram.Main")
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = insta.packageName })
        shadowOf(app.packageManager).addActivityIfNotPresent(insta)
        shadowOf(app.packageManager).addIntentFilterForActivity(insta,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        val cams = app.getSystemService(CameraManager::class.java)
        // Camera 0 reports a flash; later the torch command's result is read from this camera's
        // torch mode.
        shadowOf(cams).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics().also {
            shadowOf(it).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true) })
        // Two launcher apps, one's short label inside the other's name.
        Phone.addLauncherApp(app, "com.duolingo", "Duolingo"); Phone.addLauncherApp(app, "com.lingo", "Lingo")
        val ui = open()

        ui.send("instagram kholo")
        assertTrue(ui.waitFor("Instagram khol ra"))
        // nextStartedActivity pops the oldest unread intent, so each command's intent is read
        // before the next command is sent.
        assertEquals(insta.packageName, shadowOf(act).nextStartedActivity.component?.packageName)
        ui.send("duolingo kholo")
        assertTrue(ui.waitFor("Duolingo khol ra"))
        assertEquals("com.duolingo", shadowOf(act).nextStartedActivity.component?.packageName)
        ui.send("call 9876543210")
        assertTrue(ui.texts().toString(), ui.waitFor("Call laga ra"))
        // With CALL_PHONE granted, the command places the call directly as ACTION_CALL on a tel:
        // URI.
        shadowOf(act).nextStartedActivity.let { assertEquals(Intent.ACTION_CALL, it.action); assertEquals("tel:9876543210", it.dataString) }
        ui.send("whatsapp 9876543210 pe bhejo kal milte hain")
        assertTrue(ui.waitFor("WhatsApp khol ra"))
        // The number goes into the path, and the rest of the message goes into the text parameter
        // with spaces encoded as %20.
        assertEquals("https://wa.me/9876543210?text=kal%20milte%20hain", shadowOf(act).nextStartedActivity.dataString)
        ui.send("torch on karo")
        assertTrue(ui.waitFor("Torch ON kar di."))
        assertTrue(shadowOf(cams).getTorchMode("0"))
        ui.send("english mein baat karo")
        ui.idle()
        // The language switch is checked through the saved reply_lang preference rather than
        // through the screen.
        assertEquals("en-IN", act.getSharedPreferences("jarvis2", Context.MODE_PRIVATE).getString("reply_lang", null))
        // spokenTextList accumulates, so the earlier torch confirmation is still found there.
        assertTrue(ui.waitSpoken("Torch ON"))
        // An app named in passing, capitalised as typed, is what a later "isko kholo" opens.
        ui.send("Mujhe Spotify pasand hai")
        assertTrue(ui.waitFor("Aapne kaha: Mujhe Spotify pasand hai.", 20000))
        ui.send("isko kholo")
        // No package is installed for this name, so the answer reports it missing, which still
        // shows the name was carried over from the earlier turn.
        assertTrue(ui.texts().toString(), ui.waitFor("Spotify is phone par installed nahi hai."))
    }

    @Test fun briefingIsComposedAndSpoken() {
        val ui = open()
        ui.send("briefing")
        // Only the leading "Aaj " is checked, so the rest of the briefing may vary.
        assertTrue(ui.waitFor("Aaj "))
        assertTrue(spoken().toString(), ui.waitSpoken("Aaj "))
    }

    @Test fun aPdfIsWrittenAndShownWithItsCard() {
        // Turned on for this test only; reset sets it back to false.
        FeatureFlags.VOICE_MEDIA_COMMANDS = true
        val ui = open()
        ui.send("Solar system ka pdf bana do")
        assertTrue(ui.texts().toString(), ui.waitFor("PDF taiyaar: solar system", 20000))
        assertTrue(ui.has("Download"))
        // single() fails unless exactly one file was written under cacheDir/pdfs.
        val pdf = File(act.cacheDir, "pdfs").listFiles()!!.single()
        // The name is jarvis_ followed by the topic with spaces turned to underscores; "solar
        // system" gives jarvis_solar_system_ and then more characters.
        assertTrue(pdf.name.startsWith("jarvis_solar_system_"))
        // The first four bytes must be the %PDF header.
        assertEquals("%PDF", pdf.readBytes().copyOf(4).decodeToString())
        ui.tap("Share")
        val share = shadowOf(act).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, share.action)
        // The shared stream is a FileProvider URI under the pdfs path that names the same file.
        assertEquals("content://com.telrivex.jarvis.fileprovider/pdfs/${pdf.name}",
            (share.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)).toString())
    }
}
