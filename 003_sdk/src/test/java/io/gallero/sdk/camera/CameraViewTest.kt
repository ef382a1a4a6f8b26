/*
 * Robolectric tests that drive a CameraView with a CameraHost through opening and releasing the
 * camera, mirroring, frame dispatch with finder geometry, tap focus with its cooldown and timeout,
 * zoom, and picture capture. Each test lays out a 360x640 group holding the camera view, a 200 px
 * square finder and a polygon view. It then calls start to resume the view and supply a surface,
 * and pushes preview frames through the camera's preview callback with feed. settle and feed move
 * background threads, the main looper clock and real time forward so that posted work completes.
 */
package io.gallero.sdk.camera

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.PointF
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.os.Looper
import android.view.MotionEvent
import android.view.TextureView
import android.view.View
import android.widget.FrameLayout
import com.commonsware.cwac.camera.PictureTransaction
import io.gallero.sdk.base.R
import io.gallero.sdk.ui.BasePolygonView
import io.gallero.sdk.ui.camera.FinderOverlayView
import io.gallero.stubs.ShadowJpegCamera
import io.gallero.stubs.StandInCameras
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowLooper
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowJpegCamera::class])
class CameraViewTest {

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val host = CameraHost()
    private val view = CameraView(activity).apply { setHost(host) }
    /**
     * A 200x200 finder with no padding, given an id so the camera view can find it through
     * setFinderViewId.
     */
    private val finder = FinderOverlayView(
        activity,
        Robolectric.buildAttributeSet()
            .addAttribute(R.attr.min_padding, "0px")
            .addAttribute(R.attr.fixed_width, "200px")
            .addAttribute(R.attr.fixed_height, "200px")
            .build()
    ).apply { id = View.generateViewId() }
    private val polygon = BasePolygonView(activity)
    /**
     * Counts onCameraOpened calls: the first test expects 0 before a surface exists and 1 after.
     */
    private var opened = 0

    init {
        StandInCameras.install(activity)
        // The camera view sits in its own FrameLayout inside the group, with the finder and
        // polygon view as its siblings. The finder test reaches the group through
        // view.parent.parent.
        val group = FrameLayout(activity).apply {
            addView(FrameLayout(activity).apply { addView(view) })
            addView(finder)
            addView(polygon)
        }
        // The group is fixed at 360x640, and the surface size given in start matches it.
        activity.setContentView(FrameLayout(activity).apply { addView(group, FrameLayout.LayoutParams(360, 640)) })
        view.setFinderViewId(finder.id)
        view.setCameraOpenCallback(object : CameraOpenCallback {
            override fun onCameraOpened() {
                opened++
            }
        })
    }

    /**
     * Runs four rounds, because work posted between threads can need several hops. Each round
     * moves the main clock by millis, so settle(300) advances 1.2 s in all.
     */
    private fun settle(millis: Long = 20) = repeat(4) {
        ShadowLooper.getAllLoopers().filter { it != Looper.getMainLooper() }.forEach { shadowOf(it).idle() }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
    }

    /** Resumes the view, hands its TextureView a surface as the window would, and lets it start. */
    private fun start(module: CameraModule = CameraModule.BACK): Camera {
        view.setCameraModule(module)
        view.onResume()
        settle()
        // Robolectric provides no window surface, so the listener is called directly with the
        // view's 360x640 size.
        val texture = view.previewStrategy.widget as TextureView
        texture.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(0), 360, 640)
        settle()
        return view.camera!!
    }

    /**
     * Uses a thread-safe list because frames may be added while the test reads. A result of true
     * takes the frame, so later handlers skip it.
     */
    private class Recorder(val result: Boolean = false) : FrameHandler {
        val frames = CopyOnWriteArrayList<FrameHandler.Frame>()
        override fun handleFrame(previewFrame: FrameHandler.Frame): Boolean {
            frames.add(previewFrame)
            return result
        }
    }

    /** Feeds a frame to the preview callback, then waits until [arrived] holds, or half a second without one. */
    private fun feed(camera: Camera, frame: ByteArray = ByteArray(640 * 480 * 3 / 2), arrived: (() -> Boolean)? = null) {
        // The default 460800 bytes form one 640x480 NV21 frame: 307200 luma bytes plus 153600
        // chroma bytes.
        shadowOf(camera).invokePreviewCallback(frame)
        // Polls in real time. Without a condition it waits 500 ms, long enough to show that
        // nothing arrives.
        val end = System.currentTimeMillis() + if (arrived == null) 500 else 5000
        while (arrived?.invoke() != true && System.currentTimeMillis() < end) Thread.sleep(20)
        settle()
    }

    /**
     * Only ACTION_DOWN is sent; the result tells whether the view accepted the tap.
     */
    private fun tap(x: Float, y: Float) =
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0))

    @Test
    fun previewOpensTheHostsCameraAndConfiguresIt() {
        // Without resume and a surface, startPreview opens nothing.
        view.startPreview()
        settle()
        assertEquals(0, opened)

        val camera = start()
        assertEquals(0, ShadowCamera.getLastOpenedCameraId())
        assertTrue(shadowOf(camera).isPreviewing)
        assertEquals(1, opened)
        val parameters = camera.parameters
        // 800x600 is the size that CameraHost.getPictureSize chose as the largest.
        assertEquals(100, parameters.jpegQuality)
        assertEquals(listOf(800, 600), listOf(parameters.pictureSize.width, parameters.pictureSize.height))
        assertEquals("text", parameters.sceneMode)
        // A 640x480 preview shown at 90 degrees.
        assertEquals(listOf(480, 640), listOf(finder.initialPreviewWidth, finder.initialPreviewHeight))
        // FILL_IN comes from the host's default previewMode. Below, (360 - 480) / 2 = -60 centres
        // the wider preview over the view.
        assertEquals(CameraPreviewMode.FILL_IN, finder.initialPreviewMode)
        // The polygon view covers the preview shown 480 px wide in the 360 px view.
        assertEquals(-60, (polygon.layoutParams as FrameLayout.LayoutParams).leftMargin)

        // Pausing stops the preview and releases the camera.
        view.onPause()
        settle()
        assertFalse(shadowOf(camera).isPreviewing)
        assertTrue(shadowOf(camera).isReleased)
    }

    @Test
    fun frontModuleOpensTheFrontCameraWithAMirroredTexture() {
        // The front camera here has id 1.
        start(CameraModule.FRONT)
        assertEquals(1, ShadowCamera.getLastOpenedCameraId())
        val transform = (view.previewStrategy.widget as TextureView).getTransform(null)
        // A horizontal flip about the view's centre sends x = 10 outside the range 0 to 10.
        val point = floatArrayOf(10f, 0f)
        transform.mapPoints(point)
        assertTrue(point[0] < 0 || point[0] > 10f)
    }

    @Test
    fun framesReachHandlersWithFinderAndVisibleRects() {
        val camera = start()
        val holder = Recorder(result = true)
        val skipped = Recorder()
        // Order matters: holder comes first and returns true, so skipped never receives a frame.
        view.getPreviewBuffer().addFrameHandler(holder)
        view.getPreviewBuffer().addFrameHandler(skipped)
        // Lookup by class returns holder, the first Recorder attached.
        assertEquals(holder, view.getPreviewBuffer().getAttachedFrameHandler(Recorder::class.java))

        feed(camera) { holder.frames.isNotEmpty() }
        val frame = holder.frames.single()
        // The frame keeps its 640x480 buffer size, and the rotation of 90 travels with it.
        assertEquals(listOf(640, 480, 90), listOf(frame.width, frame.height, frame.frameOrientation))
        // The 480x640 frame fills 480x640 view pixels cropped by 60 each side (FILL_IN); the
        // 200 px finder in the middle is 200 frame pixels square.
        val finderRect = frame.finderRect!!
        // The finder's left edge in the view, 80, plus the 60 px crop gives 140. Its top, (640 -
        // 200) / 2 = 220, stays unchanged because the scale is 1.
        assertEquals(140f, finderRect.left.toFloat(), 1f)
        assertEquals(220f, finderRect.top.toFloat(), 1f)
        assertEquals(200f, finderRect.width().toFloat(), 2f)
        // The shown range is 60 / 480 = 0.125 to 420 / 480 = 0.875 of the frame width.
        assertEquals(0.125f, frame.visibleRect.left, 0.001f)
        assertEquals(0.875f, frame.visibleRect.right, 0.001f)
        assertTrue(skipped.frames.isEmpty())

        // The taken frame's buffer is replaced, so the next frame still arrives.
        feed(camera) { holder.frames.size == 2 }
        assertEquals(2, holder.frames.size)

        // Taken out of the window and put back, the view dispatches frames again.
        val container = view.parent as FrameLayout
        // Detaching and reattaching must bring back frame dispatch without another start.
        container.removeView(view)
        container.addView(view)
        feed(camera) { holder.frames.size == 3 }
        assertEquals(3, holder.frames.size)
    }

    @Test
    fun frontMirroredFramesArriveFlipped() {
        val camera = start(CameraModule.FRONT_MIRRORED)
        val recorder = Recorder()
        view.getPreviewBuffer().addFrameHandler(recorder)
        // Chroma 128 is neutral. The top 240 rows are bright (235) and the bottom 240 rows dark
        // (16).
        val frame = ByteArray(640 * 480 * 3 / 2) { 128.toByte() }
        for (i in 0 until 640 * 240) frame[i] = 235.toByte()
        for (i in 640 * 240 until 640 * 480) frame[i] = 16.toByte()
        feed(camera, frame) { recorder.frames.isNotEmpty() }

        val received = recorder.frames.single()
        // The front camera's frames come with orientation 270.
        assertEquals(270, received.frameOrientation)
        // The rows arrive in reverse order. At 270 degrees, buffer rows run left to right in the
        // upright picture, so this is a horizontal mirror of what is shown.
        assertTrue((received.frame[0].toInt() and 0xFF) < 40)
        assertTrue((received.frame[640 * 479].toInt() and 0xFF) > 200)
    }

    @Test
    fun finderOutsideTheFrameDropsTheFrame() {
        (finder.parent as FrameLayout).removeView(finder)
        // A plain 360x60 view takes over the finder's id, at the top of the group.
        val strip = View(activity).apply { id = finder.id }
        (view.parent.parent as FrameLayout).addView(strip, FrameLayout.LayoutParams(360, 60))
        // Set before start, so the host's mode is in place when the camera is configured.
        host.previewMode = CameraPreviewMode.FIT_IN
        val camera = start()
        val recorder = Recorder()
        view.getPreviewBuffer().addFrameHandler(recorder)

        // FIT_IN shows the frame 360x480 between 80 px bars; the finder lies in the top bar.
        feed(camera)
        // The frame is shown at scale min(360 / 480, 640 / 640) = 0.75. Two frames, each with a
        // 500 ms wait, still reach no handler.
        feed(camera)
        assertTrue(recorder.frames.isEmpty())

        // Grown to cover the whole view, the finder now overlaps the frame, so frames pass.
        strip.layoutParams = FrameLayout.LayoutParams(360, 640)
        settle()
        feed(camera) { recorder.frames.isNotEmpty() }
        assertEquals(1, recorder.frames.size)
    }

    @Test
    fun tapFocusesAroundTheTapAndCooldownHoldsBackTheNextRequest() {
        val camera = start()
        // Counts completed focus runs, whether or not the camera was asked to focus.
        var completed = 0
        view.setAutofocusCallback(object : CameraView.AutofocusCallback {
            override fun onAutoFocusCompleted() {
                completed++
            }
        })
        // Tapped within the first second: the switch to continuous focus that the preview start
        // scheduled must not cancel the tap's focus.
        assertTrue(tap(180f, 320f))
        // Advances 1.2 s of clock, so the switch scheduled by the preview start has had its chance
        // to run.
        settle(300)
        assertTrue(shadowOf(camera).hasRequestedAutoFocus())
        val area = camera.parameters.focusAreas.single().rect
        // Camera areas span -1000 to 1000 on each axis. The centre tap gives an area around (0, 0)
        // that reaches more than 100 units to each side.
        assertTrue(area.contains(0, 0) && area.left < -100 && area.right > 100)
        assertEquals(area, camera.parameters.meteringAreas.single().rect)
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, camera.parameters.focusMode)

        shadowOf(camera).invokeAutoFocusCallback(true, camera)
        settle()
        // A successful focus draws the indicator in this colour.
        assertEquals(0xff99cc00.toInt(), indicatorColor())
        assertEquals(1, completed)

        // Asked again inside the cooldown: no new auto focus request reaches the camera, yet
        // completion is still reported.
        view.autoFocus()
        settle()
        assertFalse(shadowOf(camera).hasRequestedAutoFocus())
        assertEquals(2, completed)
    }

    @Test
    fun focusThatNeverReportsTimesOutAndShowsFailure() {
        val camera = start()
        tap(180f, 320f)
        settle()
        assertTrue(shadowOf(camera).hasRequestedAutoFocus())

        // 5.2 s pass with no auto focus result. The view gives up, draws the failure colour and
        // returns to continuous picture focus.
        settle(1300)
        assertEquals(0xffff4444.toInt(), indicatorColor())
        assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, camera.parameters.focusMode)
        // After the timeout, a new tap is accepted and starts focus again.
        assertTrue(tap(180f, 320f))
        settle()
        assertTrue(shadowOf(camera).hasRequestedAutoFocus())
    }

    /** The colour of the focus indicator's left edge after a tap at the centre. */
    private fun indicatorColor(): Int {
        val bitmap = Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // x = 105 is 75 px left of the 180 px centre, on the indicator's left edge.
        return bitmap.getPixel(105, 320)
    }

    @Test
    fun zoomFollowsLevelRatioAndRange() {
        val camera = start()
        // The results fit a maximum zoom index of 60: 0.5 gives 30, and a floor of 0.6 later gives
        // 36.
        view.setNormalizedZoomValue(0.5f)
        settle()
        assertEquals(30, camera.parameters.zoom)

        // A 2x zoom is ratio 200 in the camera's hundredths, and the highest step not above it is
        // taken.
        view.setAbsoluteZoomValue(2f)
        settle()
        // Ratio 205 at step 21 is the first above 200.
        assertEquals(20, camera.parameters.zoom)

        // Zoom 20 is below the new floor of 0.6 * 60 = 36, so it is raised to the floor.
        view.setOpticalZoomRange(ZoomRange(0.6f, 1f))
        settle()
        assertEquals(36, camera.parameters.zoom)
    }

    @Test
    fun pictureGoesToPictureCallbacksWithOrientationAndFinderPoints() {
        val camera = start()
        val recorder = Recorder()
        view.getPreviewBuffer().addFrameHandler(recorder)
        // A frame goes through first, so finder corners exist when the picture is taken.
        feed(camera) { recorder.frames.isNotEmpty() }
        var shutter = 0
        view.setCaptureCallback(object : CaptureCallback {
            override fun onImageCaptured() {
                shutter++
            }
        })
        val pictures = CopyOnWriteArrayList<Triple<ByteArray, Int, List<PointF>>>()
        view.addPictureCallback(object : BasePictureCallback {
            override fun onPictureTakenInternal(
                image: ByteArray, imageOrientation: Int, finderPoints: List<PointF>, isCapturedAutomatically: Boolean
            ) {
                pictures.add(Triple(image, imageOrientation, finderPoints))
            }
        })

        view.takePicture(PictureTransaction(host))
        settle()
        assertEquals(1, shutter)
        val (jpeg, orientation, points) = pictures.single()
        val decoded = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
        assertNotNull(decoded)
        // The JPEG is 800x600, the picture size the host chose.
        assertEquals(listOf(800, 600), listOf(decoded.width, decoded.height))
        assertEquals(90, orientation)
        assertEquals(4, points.size)
        // The finder's left edge, 140, over the 480 px shown width gives about 0.29, relative to
        // the frame as BasePictureCallback documents.
        assertEquals(140f / 480, points[0].x, 0.01f)
        // The preview runs again after the picture.
        assertTrue(shadowOf(camera).isPreviewing)
    }
}
