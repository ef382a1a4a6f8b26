// Stand-in for the window's compositor: Robolectric never makes a TextureView's surface available
// nor draws its frames, so this hands every TextureView under a view a SurfaceTexture once and
// reports a new frame on it each time it is called.
package io.gallero.stubs

import android.graphics.SurfaceTexture
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import java.util.WeakHashMap

object StandInWindow {
    private val surfaces = WeakHashMap<TextureView, SurfaceTexture>()

    fun drawFrame(root: View) {
        when (root) {
            is TextureView -> root.surfaceTextureListener?.let { listener ->
                val surface = surfaces.getOrPut(root) {
                    // A real TextureView also calls onSurfaceTextureDestroyed when it is detached;
                    // this never does.
                    SurfaceTexture(0).also { listener.onSurfaceTextureAvailable(it, root.width, root.height) }
                }
                listener.onSurfaceTextureUpdated(surface)
            }
            is ViewGroup -> for (i in 0 until root.childCount) drawFrame(root.getChildAt(i))
        }
    }
}
