/*
 * Pins the rules behind chat replies: canned offline answers, spoken language switches, the model
 * a prompt is routed to, which API errors are retried and how they read, and how streamed text is
 * cut into sentences. The global chat model is changed and set back to auto inside the test.
 */
package com.telrivex.jarvis

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.LocalDateTime

/** The rules the chat's answers rest on: offline answers, language switches, model routing and errors. */
class ReplyRulesTest {
    /**
     * A fixed clock keeps the time and day answers exact; 15:05 reads as 3:05 PM.
     */
    private val at = LocalDateTime.of(2026, 12, 16, 15, 5)

    @Test fun offlineBrainAnswersTimeDayDateGreetingAndNothingElse() {
        assertEquals("Abhi 3:05 baje hain, dopahar ke baad (PM).", OfflineBrain.reply("Abhi kitne baje hain?", at))
        // Hour 0 shows as 12 in the 12-hour form, with the AM label.
        assertEquals("Abhi 12:05 baje hain, subah/dopahar se pehle (AM).", OfflineBrain.reply("what time", at.withHour(0)))
        assertEquals("Aaj Budhvaar hai.", OfflineBrain.reply("aaj kaun sa din hai", at))
        assertEquals("Aaj Budhvaar, 16 December 2026 hai.", OfflineBrain.reply("aaj ki date batao", at))
        assertTrue(OfflineBrain.reply("Namaste!", at, girl = false)!!.contains("kar sakta hoon"))
        assertNull(OfflineBrain.reply("hi there", at))                      // greetings match whole prompts only
        assertEquals("Koi baat nahi!", OfflineBrain.reply("thank you so much", at))
        // A thank-you with more words around it gets no canned reply.
        assertNull(OfflineBrain.reply("thank you for the long and kind help", at))
        assertNull(OfflineBrain.reply("mujhe batao ki abhi kitne baje hain yaar please", at)) // over 8 words
        assertNull(OfflineBrain.reply("", at))
    }

    @Test fun langSwitchNeedsAVerbAndFindsExactThenMisheardLanguages() {
        assertEquals("hi-IN", LangSwitch.parse("Hindi mein baat karo"))
        assertEquals("bho", LangSwitch.parse("Bhojpuri mein bolo"))
        assertEquals("en-IN", LangSwitch.parse("angrezi mein jawab do"))
        // A misheard spelling still resolves, and "change" counts as a switch verb even before the
        // language.
        assertEquals("kn-IN", LangSwitch.parse("change kannadda mein"))
        assertEquals("ml-IN", LangSwitch.parse("मलयालाम में बात करो"))        // misspelled in Devanagari
        assertNull(LangSwitch.parse("mujhe hindi pasand hai"))               // a language named, no change verb
        // A valid request followed by a long run of extra text gets null.
        assertNull(LangSwitch.parse("hindi mein baat karo " + "x".repeat(50)))
        assertEquals("Okay, switching to English.", LangSwitch.confirmation("en-IN"))
    }

    @Test fun chatModelRoutingRetriesAndErrorMessages() {
        GeminiClient.chatModel = GeminiClient.MODEL_AUTO
        // In auto mode a short greeting goes to the lite model and a how-does-it-work question to
        // the smart one; an explicit lite choice overrides both.
        assertEquals(GeminiClient.MODEL_CHAT_LITE, GeminiClient.resolveChatModel("hello"))
        assertEquals(GeminiClient.MODEL_CHAT_SMART, GeminiClient.resolveChatModel("Ye kaise kaam karta hai"))
        GeminiClient.chatModel = GeminiClient.MODEL_CHAT_LITE
        assertEquals(GeminiClient.MODEL_CHAT_LITE, GeminiClient.resolveChatModel("explain quantum physics"))
        GeminiClient.chatModel = GeminiClient.MODEL_AUTO

        // A 429 whose detail says PerDay is a daily quota and is not retried; a per-minute 429 and
        // a 503 are retried, and a 403 is not.
        val daily = GeminiClient.ApiException(429, "", "quota PerDay")
        assertTrue(daily.isDailyQuota)
        assertFalse(GeminiClient.shouldRetry(daily))
        assertTrue(GeminiClient.shouldRetry(GeminiClient.ApiException(429, "", "PerMinute")))
        assertTrue(GeminiClient.shouldRetry(GeminiClient.ApiException(503, "")))
        assertFalse(GeminiClient.shouldRetry(GeminiClient.ApiException(403, "")))
        assertTrue(GeminiClient.userError(429, "PerDay").startsWith("Daily request limit"))
        // A code with no message of its own gets the generic text carrying the number.
        assertEquals("Kuch gadbad hui (code 418).", GeminiClient.userError(418))
    }

    @Test fun sentenceSplitterCutsAtSentenceEndsAndFlushesLongRuns() = runBlocking {
        val out = mutableListOf<String>()
        val s = GeminiClient.SentenceSplitter { out += it }
        // A sentence split across two feeds is joined, the Devanagari danda ends a sentence as "!"
        // does, and finish flushes the unterminated "Kya".
        s.feed("Namaste dost! Aaj mau"); s.feed("sam achha hai\u0964 Kya")
        s.finish()
        assertEquals(listOf("Namaste dost!", "Aaj mausam achha hai\u0964", "Kya"), out)
        out.clear()
        s.feed("a".repeat(300))
        // A 300-character run with no sentence end comes out whole before finish is called.
        assertEquals(listOf("a".repeat(300)), out)
    }
}
