package com.telrivex.jarvis

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import kotlin.math.abs

// =====================  AUDIO CAPTURE HELPERS (used while recording)  ================
object AudioCapture {
    const val RATE = 16000

    // Streaming session: one AudioRecord fills a PCM-16 buffer on a background
    // thread. Stopping returns the buffer as float32 in [-1,1].
    class Session {
        private var rec: AudioRecord? = null
        private var thread: Thread? = null
        @Volatile var running = false
            private set
        private var buf = ShortArray(0)
        private var filled = 0

        // Starts capture. Returns false (never crashes) if the mic can't be opened.
        fun start(): Boolean {
            val min = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
            if (min <= 0) return false
            // 16000 samples/s × 2 bytes × 12 s = 384000 bytes, and never less than twice the
            // platform minimum.
            val bufSize = maxOf(min * 2, RATE * 2 * 12) // ~12s headroom
            val r = try {
                AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, bufSize)
            } catch (e: Exception) { return false }
            if (r.state != AudioRecord.STATE_INITIALIZED) {
                try { r.release() } catch (_: Exception) {}
                return false
            }
            // This is 192000 samples, 12 s at 16 kHz; capture is capped there.
            buf = ShortArray(RATE * 12)
            filled = 0
            rec = r
            try {
                r.startRecording()
                running = true
                thread = Thread {
                    while (running) {
                        val cur = rec ?: break
                        // Once the buffer is full the thread idles instead of exiting, so
                        // stopAndTake still joins it; audio after 12 s is not kept.
                        if (filled >= buf.size) { Thread.sleep(60); continue }
                        val n = try {
                            cur.read(buf, filled, minOf(2048, buf.size - filled))
                        } catch (e: Exception) { break }
                        if (n > 0) filled += n
                    }
                }.apply { isDaemon = true; start() }
            } catch (e: Exception) {
                running = false
                try { r.release() } catch (_: Exception) {}
                rec = null
                return false
            }
            return true
        }

        // Stops capture and returns float32 PCM (or null if it was too short /
        // near-silent). Waits briefly for the reader thread before taking the buffer.
        fun stopAndTake(): FloatArray? {
            // Clearing running first lets the reader loop end; filled is read only after the join
            // wait.
            running = false
            try { thread?.join(400) } catch (_: Exception) {}
            val r = rec
            rec = null
            try { r?.stop(); r?.release() } catch (_: Exception) {}
            val n = filled
            // 16000 * 15 / 10 = 24000 samples, which is 1.5 s.
            if (n < RATE * 15 / 10) return null // ~1.5s minimum
            val out = FloatArray(n)
            var peak = 0
            for (i in 0 until n) {
                val s = buf[i].toInt()
                if (abs(s) > peak) peak = abs(s)
                // Dividing by 32768 maps -32768 to exactly -1 and 32767 to just below 1.
                out[i] = s / 32768f
            }
            // A peak under 900 of 32767, about 2.7% of full scale, counts as silence.
            if (peak < 900) return null
            return out
        }
    }
}
