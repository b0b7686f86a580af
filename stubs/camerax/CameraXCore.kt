// Stand-in for CameraX's core (androidx.camera.core, no registry here serves it): the use cases
// CameraScreen builds (Preview, ImageCapture), the back-camera selector and the capture error.
// A bound ImageCapture "takes" a picture by drawing a plain generated frame at the aspect ratio
// its ResolutionSelector asked for (4:3 unless 16:9 was asked) and writing it as a real JPEG to
// the asked file, then calls back on the given executor. Only the members the app calls.
package androidx.camera.core

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.util.Size
import android.view.Surface
import androidx.camera.core.resolutionselector.ResolutionSelector
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.Executor

/** What a bind gives every use case: bound or not, and the frame size from its selector. */
abstract class UseCase internal constructor(internal val resolutionSelector: ResolutionSelector?) {
    @Volatile internal var bound = false

    /** The sensor frame (landscape, as a phone's back camera delivers it) for the asked ratio. */
    internal val frameSize: Size
        get() {
            val s = resolutionSelector?.aspectRatioStrategy ?: return Size(800, 600)
            return Size(800, 800 * s.ratioDen / s.ratioNum)
        }

    internal open fun onBound() {}
}

class CameraSelector private constructor(val lensFacing: Int) {
    companion object {
        const val LENS_FACING_BACK = 1
        @JvmField val DEFAULT_BACK_CAMERA = CameraSelector(LENS_FACING_BACK)
    }
}

/** The camera's answer to a preview surface: the frame size the stream runs at. */
class SurfaceRequest internal constructor(val resolution: Size)

class Preview private constructor(selector: ResolutionSelector?) : UseCase(selector) {
    fun interface SurfaceProvider { fun onSurfaceRequested(request: SurfaceRequest) }

    private var provider: SurfaceProvider? = null

    fun setSurfaceProvider(provider: SurfaceProvider?) {
        this.provider = provider
        if (bound) provider?.onSurfaceRequested(SurfaceRequest(frameSize))
    }

    override fun onBound() { provider?.onSurfaceRequested(SurfaceRequest(frameSize)) }

    class Builder {
        private var selector: ResolutionSelector? = null
        fun setResolutionSelector(selector: ResolutionSelector) = apply { this.selector = selector }
        fun build() = Preview(selector)
    }
}

class ImageCaptureException(val imageCaptureError: Int, message: String, cause: Throwable?) : Exception(message, cause)

class ImageCapture private constructor(selector: ResolutionSelector?) : UseCase(selector) {
    var targetRotation: Int = Surface.ROTATION_0

    fun takePicture(options: OutputFileOptions, executor: Executor, callback: OnImageSavedCallback) {
        if (!bound) {
            executor.execute { callback.onError(ImageCaptureException(ERROR_CAMERA_CLOSED, "Not bound to a valid Camera", null)) }
            return
        }
        val size = frameSize
        Thread({
            try {
                writeFrame(options.file, size.width, size.height)
                executor.execute { callback.onImageSaved(OutputFileResults(Uri.fromFile(options.file))) }
            } catch (e: Exception) {
                executor.execute { callback.onError(ImageCaptureException(ERROR_FILE_IO, "Failed to write the capture", e)) }
            }
        }, "camera stand-in capture").start()
    }

    /** A plain frame: a dark-to-light vertical gradient with a centred square, JPEG quality 90. */
    private fun writeFrame(file: File, w: Int, h: Int) {
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        val p = Paint()
        for (y in 0 until h) {
            val v = 40 + 160 * y / h
            p.color = Color.rgb(v / 2, v / 2, v)
            c.drawRect(0f, y.toFloat(), w.toFloat(), y + 1f, p)
        }
        p.color = Color.rgb(230, 200, 60)
        val side = minOf(w, h) / 3f
        c.drawRect(w / 2f - side / 2, h / 2f - side / 2, w / 2f + side / 2, h / 2f + side / 2, p)
        FileOutputStream(file).use { if (!bmp.compress(Bitmap.CompressFormat.JPEG, 90, it)) throw java.io.IOException("JPEG encode failed") }
    }

    class OutputFileOptions private constructor(internal val file: File) {
        class Builder(private val file: File) { fun build() = OutputFileOptions(file) }
    }

    class OutputFileResults internal constructor(val savedUri: Uri?)

    interface OnImageSavedCallback {
        fun onImageSaved(outputFileResults: OutputFileResults)
        fun onError(exception: ImageCaptureException)
    }

    class Builder {
        private var selector: ResolutionSelector? = null
        fun setResolutionSelector(selector: ResolutionSelector) = apply { this.selector = selector }
        fun build() = ImageCapture(selector)
    }

    companion object {
        const val ERROR_FILE_IO = 1
        const val ERROR_CAMERA_CLOSED = 3
    }
}
