package com.telrivex.jarvis

import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import org.junit.After
import org.junit.Before
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import standins.StandIns
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.thread

/** Job 18: pairing with the relay, signed chat through it, disconnect and restart. */
@RunWith(RobolectricTestRunner::class)
class RelayTest {
    private val known = "ADXPA1b2C3d4E5f6G7h8J9k0L1m2N3p4"
    private val unknown = "ADXPZz9Yy8Xx7Ww6Vv5Uu4Tt3Ss2Rr1Q"

    @Before fun start() {
        StandIns.install()
        System.setProperty(StandIns.RELAY_CODES, known)
        RelayConfig.endpoint = "https://" + StandIns.RELAY_HOST + "/v1/generate"
        GeminiClient.apiKeyProvider = { "" }
        GeminiClient.relayTransport = null
        GeminiClient.chatModel = GeminiClient.MODEL_AUTO
    }

    private var hosted: ActivityController<ComponentActivity>? = null

    /** The relay screen as MainActivity hosts it: a pairing code waits until the screen takes it. */
    private fun relayScreen(code: String?, taken: () -> Unit = {}): Ui {
        val act = Robolectric.buildActivity(ComponentActivity::class.java).setup().also { hosted = it }.get()
        val pending = mutableStateOf(code)
        act.setContent { RelaySetupScreen(onBack = {}, autoPairing = pending.value, onAutoPairingTaken = { pending.value = null; taken() }) }
        return Ui(act).also { it.idle() }
    }

    // Compose's main dispatcher outlives the test: let it finish what it queued before the looper is reset.
    @After fun end() {
        hosted?.pause()?.stop()?.destroy()
        started.forEach { it.pause().stop().destroy() }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
    }

    /** One chat turn as the chat screen asks it, on a worker while the main looper runs. */
    private fun ask(ui: Ui, q: String): Result<String> {
        val r = AtomicReference<Result<String>>()
        thread { r.set(runCatching { runBlocking { GeminiClient.generateReplyStream(q, emptyList()) } }) }
        val end = System.currentTimeMillis() + 20000
        while (r.get() == null && System.currentTimeMillis() < end) ui.idle(50)
        return r.get()
    }

    private val started = mutableListOf<ActivityController<MainActivity>>()

    /** The app as a tapped pairing link (or the launcher, with no link) starts it. */
    private fun launch(link: Uri?): Ui {
        val c = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, link)).setup()
        started += c
        return Ui(c.get()).also { it.idle() }
    }

    @Test fun pairingLinkEnrollsAndChatGoesThroughTheRelayUntilDisconnected() {
        val link = Uri.parse("adixai2://pair/$known")
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        assertEquals("com.telrivex.jarvis.MainActivity",
            app.packageManager.resolveActivity(Intent(Intent.ACTION_VIEW, link), 0)?.activityInfo?.name)
        val ui = launch(link)
        assertTrue(ui.texts().toString(), ui.waitFor("Device connection confirmed", 10000))
        assertNull((ui.activity as MainActivity).pendingPairing)
        val store = RelayEnrollmentStore.android(app)
        assertNotNull(store.receipt())
        // No Gemini key on the phone: only the relay can answer, and it answers signed requests only.
        assertEquals("Aapne kaha: namaste dost. Pichhli 0 baatein yaad hain.", ask(ui, "namaste dost").getOrThrow())

        // A restart: the process forgets the transport, the phone keeps its key and receipt.
        GeminiClient.relayTransport = null
        launch(null)
        assertEquals("Aapne kaha: phir se. Pichhli 0 baatein yaad hain.", ask(ui, "phir se").getOrThrow())

        ui.tap("Connection hatao")
        assertNull(store.receipt())
        assertTrue(ask(ui, "aur batao").exceptionOrNull() is GeminiClient.NoKeyException)
        RelayActivation.activateIfConfirmed(app)
        assertNull(GeminiClient.relayTransport)
    }

    @Test fun unknownCodeIsDenied() {
        val ui = relayScreen(unknown)
        assertTrue(ui.texts().toString(), ui.waitFor("Connection nahi ho paya", 10000))
        assertTrue(ui.texts().toString(), ui.has("Is device ko relay ne accept nahi kiya."))
        assertNull(RelayEnrollmentStore.android(ui.activity).receipt())
        assertNull(GeminiClient.relayTransport)
    }

    @Test fun blankOrMalformedCodeIsCaughtBeforeAnyRequest() {
        assertNull(PairingLink.fromUri("adixai2", "pair", "ADXP1234"))
        assertNull(PairingLink.fromUri("https", "pair", known))
        val ui = relayScreen(null)
        assertTrue(ui.texts().toString(), ui.waitFor("Is phone ko jodo"))
        ui.tap("Is phone ko jodo")
        assertTrue(ui.texts().toString(), ui.waitFor("pairing code chahiye"))
        assertNull(RelayEnrollmentStore.android(ui.activity).receipt())
    }
}
