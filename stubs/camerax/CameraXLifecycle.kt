// Stand-in for CameraX's lifecycle binding (androidx.camera.lifecycle.ProcessCameraProvider): one
// provider per process, handed out through an already-completed future; binding marks the use
// cases bound (a preview then gets its stream) until unbindAll or the owner's destruction.
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.CameraSelector
import androidx.camera.core.UseCase
import androidx.concurrent.futures.ResolvableFuture
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture

class ProcessCameraProvider private constructor() {
    private val bound = mutableListOf<UseCase>()

    fun unbindAll() {
        bound.forEach { it.bound = false }
        bound.clear()
    }

    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase) {
        require(owner.lifecycle.currentState != Lifecycle.State.DESTROYED) { "Trying to bind to a destroyed lifecycle" }
        require(selector.lensFacing == CameraSelector.LENS_FACING_BACK) { "No camera for the selector" }
        owner.lifecycle.addObserver(LifecycleEventObserver { _, e ->
            if (e == Lifecycle.Event.ON_DESTROY) useCases.forEach { it.bound = false; bound.remove(it) }
        })
        useCases.forEach { it.bound = true; bound.add(it); it.onBound() }
    }

    companion object {
        private val instance by lazy { ProcessCameraProvider() }

        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> =
            ResolvableFuture.create<ProcessCameraProvider>().apply { set(instance) }
    }
}
