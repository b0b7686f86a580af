package com.telrivex.jarvis

import android.content.ClipboardManager
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import android.os.Looper
import org.junit.After
import org.junit.Before
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standins.StandIns

/** Jobs 2, 15, 16: first-run setup, AI model and API keys, each screen hosted in an activity. */
@RunWith(RobolectricTestRunner::class)
class KeysTest {
    private val good = "AIzaGoodTestKey0123456789abcdefghijk"

    @Before fun start() {
        StandIns.install()
        System.setProperty(StandIns.GEMINI_KEYS, good)
    }

    /**
     * Null until host runs; only the most recently hosted activity is torn down.
     */
    private var hosted: ActivityController<ComponentActivity>? = null

    private fun host(content: @androidx.compose.runtime.Composable () -> Unit): Ui {
        val act = Robolectric.buildActivity(ComponentActivity::class.java).setup().also { hosted = it }.get()
        act.setContent { content() }
        return Ui(act).also { it.idle() }
    }

    // Compose's main dispatcher outlives the test: let it finish what it queued before the looper is reset.
    @After fun end() {
        // The safe calls skip teardown when no screen was hosted.
        hosted?.pause()?.stop()?.destroy()
        // Runs the main looper 200 ms ahead.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
    }

    @Test fun setupSavesOnlyAKeyGeminiAccepts() {
        var done = false
        val ui = host { SetupScreen(onBack = {}, onDone = { done = true }) }
        val store = ApiKeyStore.android(ui.activity.applicationContext)
        ui.tap("Check aur save")
        // Saving with an empty field is rejected with the message about the key's shape.
        assertTrue(ui.texts().toString(), ui.has("Ye key jaisi nahi lag rahi"))

        ui.type("AIzaRefusedKey0123456789abcdefghij")
        ui.tap("Check aur save")
        assertTrue(ui.texts().toString(), ui.waitFor("Gemini ne ye key nahi maani"))
        // A well-formed key that the check refuses is never stored.
        assertNull(store.keyFor("Gemini"))

        // The surrounding spaces are trimmed, so the stored value equals good exactly.
        ui.type("  $good ")
        ui.tap("Check aur save")
        assertTrue(ui.texts().toString(), ui.waitFor("Status: key lagi hui hai"))
        // MainActivity's key provider reads this store.
        assertEquals(good, store.keyFor("Gemini"))
        ui.tap("Ho gaya, shuru karo")
        assertTrue(done)
    }

    // A tall screen, so the lazy list composes every card.
    @Config(qualifiers = "w400dp-h1600dp")
    @Test fun apiKeysAreAddedRevealedCopiedDeletedAndStoredEncrypted() {
        val ui = host { ApiKeysScreen(onBack = {}) }
        ui.type("Firebase", 0); ui.type("fb-secret-0123456789", 1)
        ui.tap("Add Key")
        // The list masks the key as its first four and last four characters with eight dots
        // between, so fb-secret-0123456789 shows as fb-s••••••••6789.
        assertTrue(ui.texts().toString(), ui.has("fb-s••••••••6789")); assertFalse(ui.has("fb-secret-0123456789"))
        val raw = ui.activity.getSharedPreferences(ApiKeyStore.FILE, Context.MODE_PRIVATE).getString(ApiKeyStore.KEY, null)!!
        // The raw preference holds no plaintext, yet the line below reads the key back.
        assertFalse(raw.contains("fb-secret"))
        // The lookup ignores case: the key was added as Firebase and is found as firebase.
        assertEquals("fb-secret-0123456789", ApiKeyStore.android(ui.activity).keyFor("firebase"))

        ui.tap("Firebase")                       // selecting the card reveals it
        assertTrue(ui.texts().toString(), ui.has("fb-secret-0123456789"))
        ui.tap("Copy")
        val clip = ui.activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertEquals("fb-secret-0123456789", clip.getItemAt(0).text.toString())

        // The brain key: after a save the card no longer calls it missing.
        assertTrue(ui.texts().toString(), ui.has("Brain AI Key (Gemini) missing"))
        ui.tap("Add Brain Key")
        ui.type(good, 0)
        ui.tap("Save Key")
        assertTrue(ui.texts().toString(), ui.has("Connected"))
        assertFalse(ui.has("Brain AI Key (Gemini) missing"))

        // Deletes the revealed key, leaving only the brain key in the store.
        ui.tap("Delete")
        assertFalse(ui.has("fb-s••••••••6789"))
        assertEquals(listOf("Gemini" to good), ApiKeyStore.android(ui.activity).list())
    }

    @Test fun legacyPlainKeysMoveIntoTheEncryptedStore() {
        val ctx = org.robolectric.RuntimeEnvironment.getApplication()
        val legacy = ctx.getSharedPreferences("jarvis2", Context.MODE_PRIVATE)
        // The entry with an empty service name is dropped during the move.
        legacy.edit().putString("api_keys", """[{"s":"Gemini","k":"$good"},{"s":"","k":"x"}]""").putString("reply_lang", "hi-IN").commit()
        assertEquals(listOf("Gemini" to good), ApiKeyStore.android(ctx).list())
        assertNull(legacy.getString("api_keys", null))
        // Other settings in the legacy file are left untouched.
        assertEquals("hi-IN", legacy.getString("reply_lang", null))
        // The migrated key is stored in encrypted form only.
        assertFalse(ctx.getSharedPreferences(ApiKeyStore.FILE, Context.MODE_PRIVATE).getString(ApiKeyStore.KEY, null)!!.contains(good))
    }

    @Test fun chosenModelIsSavedAndUsedForTheNextReply() {
        // Resets the shared model setting to auto, so a choice left over from an earlier test
        // can't decide the outcome.
        GeminiClient.chatModel = GeminiClient.MODEL_AUTO
        val ui = host { AiModelScreen(onBack = {}) }
        ui.tap("Fast (Lite)")
        // The tap alone saves the choice under chat_model.
        assertEquals("gemini-3.5-flash-lite",
            ui.activity.getSharedPreferences("jarvis2", Context.MODE_PRIVATE).getString("chat_model", null))
        // A deep question would go to the Flash model under auto.
        assertEquals("gemini-3.5-flash-lite", GeminiClient.resolveChatModel("ye kyun hota hai, samjhao"))
    }
}
