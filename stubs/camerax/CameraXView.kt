// Stand-in for CameraX's PreviewView (androidx.camera.view): a plain view that, once the camera
// streams to it, fills with a flat frame colour and names the stream size in its description.
package androidx.camera.view

import android.content.Context
import android.graphics.Color
import android.widget.FrameLayout
import androidx.camera.core.Preview

class PreviewView(context: Context) : FrameLayout(context) {
    enum class ScaleType { FILL_CENTER }

    var scaleType: ScaleType = ScaleType.FILL_CENTER

    val surfaceProvider: Preview.SurfaceProvider = Preview.SurfaceProvider { request ->
        post {
            setBackgroundColor(Color.rgb(60, 60, 120))
            contentDescription = "Camera preview ${request.resolution.width}x${request.resolution.height}"
        }
    }
}
