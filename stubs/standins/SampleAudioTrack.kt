// Stand-in for the phone's speaker (android.media.AudioTrack): a Robolectric shadow, registered in
// robolectric.properties. Robolectric's AudioTrack takes bytes only; the app writes 16-bit and float
// samples, which this hands on as little-endian bytes, so they are heard (and the play head moves).
package standins

import android.media.AudioTrack
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioTrack
import java.nio.ByteBuffer
import java.nio.ByteOrder

@Implements(AudioTrack::class)
class SampleAudioTrack : ShadowAudioTrack() {
    @Implementation
    protected fun native_write_short(data: ShortArray, off: Int, size: Int, format: Int, blocking: Boolean): Int {
        val b = ByteBuffer.allocate(size * 2).order(ByteOrder.LITTLE_ENDIAN)
        for (i in off until off + size) b.putShort(data[i])
        return native_write_byte(b.array(), 0, size * 2, format, blocking) / 2
    }

    @Implementation
    protected fun native_write_float(data: FloatArray, off: Int, size: Int, format: Int, blocking: Boolean): Int {
        val b = ByteBuffer.allocate(size * 4).order(ByteOrder.LITTLE_ENDIAN)
        for (i in off until off + size) b.putFloat(data[i])
        return native_write_byte(b.array(), 0, size * 4, format, blocking) / 4
    }
}
