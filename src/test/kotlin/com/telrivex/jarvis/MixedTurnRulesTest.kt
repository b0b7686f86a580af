package com.telrivex.jarvis

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The voice home's mixed turns: which utterances split into a question and an action, and when the action runs. */
class MixedTurnRulesTest {
    @Test fun splitTakesAQuestionAndOneSafeDeviceActionOnEitherSide() {
        val s = MixedIntent.split("YouTube pe gaane chalao aur batao aaj kya din hai")!!
        assertEquals("batao aaj kya din hai", s.question)
        assertTrue(s.action is PhoneControl.Cmd.YouTube)
        val r = MixedIntent.split("Aaj mausam kaisa rahega phir settings kholo")!!
        assertEquals("Aaj mausam kaisa rahega", r.question)
        assertEquals(PhoneControl.Cmd.OpenSettings, r.action)
        assertNull(MixedIntent.split("time batao aur youtube kholo"))          // question under three words
        assertNull(MixedIntent.split("aaj ka din kaisa hai aur torch on karo")) // torch is not a safe action
        assertNull(MixedIntent.split("youtube kholo aur settings kholo"))       // both halves are commands
        assertNull(MixedIntent.split("hindi mein baat karo aur youtube kholo")) // a language switch keeps its path
        assertNull(MixedIntent.split("batao aaj kya din hai"))                  // no connector
    }

    @Test fun onlyAnAnsweredTurnRunsTheHeldActionAndTheSlotHoldsTheLatestOnce() {
        assertTrue(MixedTurn.shouldRunAction(MixedTurn.Outcome.ANSWERED))
        MixedTurn.Outcome.values().filter { it != MixedTurn.Outcome.ANSWERED }.forEach { assertFalse(MixedTurn.shouldRunAction(it)) }
        assertNull(MixedTurn.explanation(MixedTurn.Outcome.CANCELLED, "YouTube"))
        assertTrue(MixedTurn.explanation(MixedTurn.Outcome.KEY_UNSET, "YouTube")!!.contains("YouTube nahi kiya"))
        assertEquals("Settings", MixedTurn.label(PhoneControl.Cmd.OpenSettings))
        assertEquals("kaam", MixedTurn.label(PhoneControl.Cmd.OpenLastApp))
        val slot = MixedTurn.Slot()
        slot.set(PhoneControl.Cmd.OpenSettings); slot.set(PhoneControl.Cmd.YouTube("gaane"))
        assertEquals(PhoneControl.Cmd.YouTube("gaane"), slot.take())
        assertNull(slot.take())
    }
}
