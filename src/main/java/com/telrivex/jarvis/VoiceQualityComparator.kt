package com.telrivex.jarvis

import android.speech.tts.Voice

/** Voice quality order: higher quality first. */
internal class VoiceQualityComparator : Comparator<Voice> {
    /**
     * The arguments are swapped to sort in descending order, e.g. quality 400 sorts before 300.
     */
    override fun compare(o1: Voice, o2: Voice): Int = o2.quality.compareTo(o1.quality)
}
