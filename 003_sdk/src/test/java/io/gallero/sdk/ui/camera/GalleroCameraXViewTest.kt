package io.gallero.sdk.ui.camera

import android.graphics.SurfaceTexture
import android.os.Looper
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import io.gallero.sdk.base.R
import io.gallero.sdk.camera.CameraOpenCallback
import io.gallero.sdk.ui.BasePolygonView
import io.gallero.stubs.ShadowAnsweringCaptureSession
import io.gallero.stubs.ShadowPlanesImage
import io.gallero.stubs.StandInCameras
import io.gallero.stubs.StandInWindow
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
@Config(shadows = [ShadowAnsweringCaptureSession::class, ShadowPlanesImage::class])
class GalleroCameraXViewTest {

    private val controller = Robolectric.buildActivity(LifecycleActivity::class.java)
    private val activity = controller.get()
    private lateinit var view: GalleroCameraXView
    private lateinit var finder: FinderOverlayView
    private var opened = 0

    private fun show() {
        org.robolectric.shadows.ShadowLog.stream = System.out
        StandInCameras.install(activity)
        controller.setup()
        finder = FinderOverlayView(activity, null).apply { id = android.R.id.custom }
        view = GalleroCameraXView(
            activity,
            Robolectric.buildAttributeSet().addAttribute(R.attr.finder_view_id, "@android:id/custom").build()
        )
        view.setCameraOpenCallback(object : CameraOpenCallback {
            override fun onCameraOpened() {
                opened++
            }
        })
        val group = FrameLayout(activity).apply {
            addView(view)
            addView(finder)
            addView(BasePolygonView(activity))
        }
        activity.setContentView(FrameLayout(activity).apply { addView(group, FrameLayout.LayoutParams(360, 640)) })
    }

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < end) {
            StandInWindow.drawFrame(view)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
        assertTrue("timed out", condition())
    }

    private fun textureView(): TextureView? {
        val preview = view.findViewById<PreviewView>(R.id.camera_preview_view)
        return (0 until preview.childCount).map { preview.getChildAt(it) }.filterIsInstance<TextureView>().firstOrNull()
    }

    @After
    fun shutDown() {
        ProcessCameraProvider.getInstance(activity).get().shutdownAsync().get()
    }

    @Test
    fun previewBindsAndStreams() {
        show()
        waitFor { opened == 1 }
        assertEquals(640, finder.initialPreviewHeight)
    }
}
