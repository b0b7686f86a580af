/*
 * Checks the on-device command parser, the yes/no classifier for confirmations, app-name lookup
 * and the pending-open encoding, each by feeding a Hinglish phrase and asserting the exact command
 * or null.
 */
package com.telrivex.jarvis

import com.telrivex.jarvis.PhoneControl.Cmd
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The on-device command rules the chat leans on before any model call. */
class PhoneControlTest {
    @Test fun eachPhraseReachesItsCommandInOrder() {
        // The plus sign and spaces are dropped, so "+91 98765 43210" becomes "919876543210".
        assertEquals(Cmd.WhatsAppCall("919876543210"), PhoneControl.parse("WhatsApp pe +91 98765 43210 ko call karo"))
        // Text after "bhejo" becomes the message, and a ten-digit number without a country code is
        // kept as written.
        assertEquals(Cmd.WhatsApp("kal milte hain", "9876543210"), PhoneControl.parse("whatsapp 9876543210 pe bhejo kal milte hain"))
        assertEquals(Cmd.OpenApp("Instagram", listOf("com.instagram.android")), PhoneControl.parse("Insta kholo na"))
        // A wish to play asks first; the same words as a question are not a command.
        assertEquals(Cmd.ConfirmOpenApp("Free Fire", listOf("com.dts.freefireth", "com.dts.freefiremax")), PhoneControl.parse("free fire khelna hai"))
        // "kaise" makes it a question, so parse returns null.
        assertNull(PhoneControl.parse("free fire kaise khelte hain"))
        // "band" wins although "on" also appears, giving Torch(false).
        assertEquals(Cmd.Torch(false), PhoneControl.parse("torch on hai to band karo"))
        assertEquals(Cmd.Call("12345"), PhoneControl.parse("call 12345"))
        assertEquals(Cmd.OpenLastApp, PhoneControl.parse("isko open karo"))
        assertEquals(Cmd.ReadAloud("", repeatLast = true), PhoneControl.parse("isko padh ke bol do"))
        // PDFs stay off unless the feature flag is on.
        assertNull(PhoneControl.parse("physics ka pdf banao"))
        // The flag is global, so the finally block turns it off again for the other tests.
        FeatureFlags.VOICE_MEDIA_COMMANDS = true
        try {
            assertEquals(Cmd.Pdf("solar system"), PhoneControl.parse("Solar system ka PDF bana do"))
            assertEquals(Cmd.Pdf("physics"), PhoneControl.parse("mujhe physics ka pdf chahiye"))
        } finally { FeatureFlags.VOICE_MEDIA_COMMANDS = false }
    }

    @Test fun yesNoIsShortAndNoOutweighsYes() {
        assertEquals(true, PhoneControl.classifyYesNo("Haan, khol do!"))
        assertEquals(false, PhoneControl.classifyYesNo("mat khol do"))
        // With both words present, the no decides and the result is false.
        assertEquals(false, PhoneControl.classifyYesNo("haan na"))
        // A longer reply that moves on to another request is neither yes nor no.
        assertNull(PhoneControl.classifyYesNo("ok par pehle mujhe kuch aur batao"))
    }

    @Test fun theKnownAppNamedAnywhereIsTheLongestAlias() {
        assertEquals("Free Fire", PhoneControl.mentionOfApp("kal free fire max khela")?.label)
        assertNull(PhoneControl.mentionOfApp("aaj mausam kaisa hai"))
        // Encoding then decoding gives back the same label and package list; a blank label before
        // the separator decodes to null.
        assertEquals("Free Fire" to listOf("a", "b"), PhoneControl.decodePendingOpen(PhoneControl.encodePendingOpen("Free Fire", listOf("a", "b"))))
        assertNull(PhoneControl.decodePendingOpen("|com.x"))
    }
}
