/*
 * Runs GalleroCameraXView against StandInCameras under Robolectric and checks what reaches the
 * camera and the app: bound streams, preview fitting, frame handlers with finder and visible
 * rects, focus and metering, zoom, torch, picture cancellation and orientation locks. show builds
 * the view, its finder and a polygon view in a 360x640 group, then waits for the first open
 * callback. Every later step goes through waitFor, which keeps drawing the window and turning the
 * main looper while CameraX works on its own threads. ShadowAnsweringCaptureSession records the
 * last repeating and autofocus-trigger requests, which the tests read to see what the view asked
 * of the camera. @After shuts the camera provider down so each test binds afresh.
 */
package io.gallero.sdk.ui.camera

import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PointF
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.camera2.CaptureRequest
import android.os.Looper
import android.view.MotionEvent
import android.widget.FrameLayout
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import io.gallero.sdk.base.R
import io.gallero.sdk.camera.BasePictureCallback
import io.gallero.sdk.camera.CameraModule
import io.gallero.sdk.camera.CameraOpenCallback
import io.gallero.sdk.camera.CameraStateCallback
import io.gallero.sdk.camera.CameraTakePictureCallback
import io.gallero.sdk.camera.FrameHandler
import io.gallero.sdk.camera.ZoomRange
import io.gallero.sdk.exceptions.camera.CameraConfigurationException
import io.gallero.sdk.ui.BasePolygonView
import io.gallero.stubs.ShadowAnsweringCaptureSession
import io.gallero.stubs.ShadowPlanesImage
import io.gallero.stubs.StandInCameras
import io.gallero.stubs.StandInWindow
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch

/** Legacy graphics: Robolectric's native Surface of a SurfaceTexture is never valid, so CameraX would not take it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
@Config(shadows = [ShadowAnsweringCaptureSession::class, ShadowPlanesImage::class])
class GalleroCameraXViewTest {

    /**
     * Built but not set up here; show installs the cameras first and only then runs the activity's
     * lifecycle.
     */
    private val controller = Robolectric.buildActivity(LifecycleActivity::class.java)
    private val activity = controller.get()
    private lateinit var view: GalleroCameraXView
    private lateinit var finder: FinderOverlayView
    private lateinit var polygon: BasePolygonView
    /**
     * Counts open callbacks across restarts, so tests wait for 2 or 3 after stopping, restarting
     * or reattaching the view.
     */
    private var opened = 0

    /** Places the view beside its finder and a polygon view, as an app's layout does, and waits for the stream. */
    private fun show(module: CameraModule = CameraModule.BACK) {
        // Installed before the lifecycle runs and before the view exists.
        StandInCameras.install(activity)
        controller.setup()
        finder = FinderOverlayView(
            activity, Robolectric.buildAttributeSet().addAttribute(R.attr.min_padding, "20px").build()
        ).apply { id = android.R.id.custom }
        view = GalleroCameraXView(
            activity,
            Robolectric.buildAttributeSet().addAttribute(R.attr.finder_view_id, "@android:id/custom").build()
        )
        view.setCameraModule(module)
        view.setCameraOpenCallback(object : CameraOpenCallback {
            override fun onCameraOpened() {
                opened++
            }
        })
        val group = FrameLayout(activity).apply {
            addView(view)
            addView(finder)
            polygon = BasePolygonView(activity)
            addView(polygon)
        }
        activity.setContentView(FrameLayout(activity).apply { addView(group, FrameLayout.LayoutParams(360, 640)) })
        waitFor { opened == 1 }
    }

    /** Plays the host's part (preview frames on the window) and the main thread until the condition holds. */
    private fun waitFor(millis: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + millis
        while (!condition() && System.currentTimeMillis() < end) {
            // Each pass draws the window so the preview surface gets a frame, turns the main
            // looper by 10 ms and sleeps 10 ms of real time so CameraX's background work can
            // progress.
            StandInWindow.drawFrame(view)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
        // Fails with "timed out" if the condition still does not hold at the deadline; callers
        // that only want time to pass wrap the call in runCatching.
        assertTrue("timed out", condition())
    }

    private fun streamState() = view.findViewById<PreviewView>(R.id.camera_preview_view).previewStreamState.value

    /**
     * result is returned from every call, and a true result keeps later handlers from getting the
     * frame, as the ordering test shows. The list is a CopyOnWriteArrayList because frames are
     * added on another thread while the test thread reads them; the blocking handler below would
     * otherwise stall waitFor.
     */
    private class Recorder(val result: Boolean = false) : FrameHandler {
        val frames = CopyOnWriteArrayList<FrameHandler.Frame>()
        override fun handleFrame(previewFrame: FrameHandler.Frame): Boolean {
            frames.add(previewFrame)
            return result
        }
    }

    private fun firstFrame(module: CameraModule): FrameHandler.Frame {
        show(module)
        val recorder = Recorder()
        view.addFrameHandler(recorder)
        waitFor { recorder.frames.isNotEmpty() }
        return recorder.frames.first()
    }

    /**
     * Throws a NullPointerException if the session has not yet recorded a repeating request; tests
     * call it only after show, once the preview is streaming.
     */
    private fun repeatingRequest() = ShadowAnsweringCaptureSession.lastRepeatingRequest!!

    @After
    fun shutDown() {
        // get() blocks until the provider has finished shutting down, so the next test does not
        // start while this one's cameras are still bound.
        ProcessCameraProvider.getInstance(activity).get().shutdownAsync().get()
    }

    @Test
    fun previewBindsStreamsAndFitsTheFinder() {
        val states = mutableListOf<String>()
        show()
        view.addCameraStateCallback(object : CameraStateCallback {
            override fun onResume() {
                states.add("resume")
            }

            override fun onPause() {
                states.add("pause")
            }
        })
        // The 320x240 preview shown upright.
        assertEquals(listOf(240, 320), listOf(finder.initialPreviewWidth, finder.initialPreviewHeight))
        // FILL_IN shows it 480 px wide in the 360 px view.
        assertEquals(-60, (polygon.layoutParams as FrameLayout.LayoutParams).leftMargin)
        // A scaleX of 1 means the back camera's preview is not mirrored.
        assertEquals(1f, view.findViewById<PreviewView>(R.id.camera_preview_view).scaleX)

        view.stopPreview()
        waitFor { streamState() == PreviewView.StreamState.IDLE }
        view.startPreview()
        waitFor { opened == 2 }

        // Out of the window the view lets the camera go; back in, it binds again and frames arrive.
        val group = view.parent as FrameLayout
        val root = group.parent as FrameLayout
        root.removeView(group)
        waitFor { streamState() == PreviewView.StreamState.IDLE }
        root.addView(group, FrameLayout.LayoutParams(360, 640))
        val recorder = Recorder()
        view.addFrameHandler(recorder)
        waitFor { opened == 3 && recorder.frames.isNotEmpty() }

        controller.pause().stop()
        // Added after the first open, the callback has recorded exactly one resume and then one
        // pause once the activity is paused and stopped.
        assertEquals(listOf("resume", "pause"), states)
    }

    @Test
    fun frontModuleBindsTheFrontCameraAndMirrorsThePreview() {
        val frame = firstFrame(CameraModule.FRONT)
        // The front camera's frames arrive at 270 degrees and its preview is mirrored with a
        // scaleX of -1; switching back below resets it to 1.
        assertEquals(270, frame.frameOrientation)
        assertEquals(-1f, view.findViewById<PreviewView>(R.id.camera_preview_view).scaleX)

        view.setCameraModule(CameraModule.BACK)
        view.restartPreview()
        waitFor { opened == 2 }
        assertEquals(1f, view.findViewById<PreviewView>(R.id.camera_preview_view).scaleX)
    }

    @Test
    fun framesReachHandlersInOrderWithFinderAndVisibleRects() {
        show()
        val taker = Recorder(result = true)
        val skipped = Recorder()
        view.addFrameHandler(taker)
        view.addFrameHandler(skipped)
        // The lookup by class returns the first matching handler in the order added, here taker.
        assertEquals(taker, view.getAttachedFrameHandler(Recorder::class.java))
        waitFor { taker.frames.size >= 2 }

        val frame = taker.frames.first()
        assertEquals(listOf(640, 480, 90), listOf(frame.width, frame.height, frame.frameOrientation))
        // 640 * 480 * 3 / 2 = 460800 bytes: a full-size luma plane plus two chroma planes at a
        // quarter of its size each.
        assertEquals(640 * 480 * 3 / 2, frame.frame.size)
        // The 480x640 upright frame fills the 360x640 view cropped by 60 px each side; the finder is
        // 20 px inside the view.
        val finderRect = frame.finderRect!!
        assertEquals(listOf(80, 20, 400, 620), listOf(finderRect.left, finderRect.top, finderRect.right, finderRect.bottom))
        // The visible part of the 480 px wide upright frame runs from 60 to 420, so 60 / 480 =
        // 0.125 and 420 / 480 = 0.875.
        assertEquals(0.125f, frame.visibleRect.left, 0.001f)
        assertEquals(0.875f, frame.visibleRect.right, 0.001f)
        // taker returns true, so skipped never sees a frame.
        assertTrue(skipped.frames.isEmpty())
        // The white top left quarter of the stand-in frame.
        assertEquals(235, frame.frame[0].toInt() and 0xFF)
    }

    @Test
    fun finderOutsideTheFrameDropsFramesAndABusyHandlerHoldsThemBack() {
        show()
        // The 2000 px top margin puts the finder entirely below the frame; the next second must
        // then pass with no frame delivered.
        finder.layoutParams = FrameLayout.LayoutParams(360, 640).apply { topMargin = 2000 }
        val recorder = Recorder()
        view.addFrameHandler(recorder)
        runCatching { waitFor(1000) { false } }
        assertTrue(recorder.frames.isEmpty())

        finder.layoutParams = FrameLayout.LayoutParams(360, 640)
        val release = CountDownLatch(1)
        val blocking = object : FrameHandler {
            val calls = CopyOnWriteArrayList<Int>()
            override fun handleFrame(previewFrame: FrameHandler.Frame): Boolean {
                calls.add(1)
                // Holds the thread that delivers frames until release is counted down, so no
                // second call can start while the first one runs.
                release.await()
                return false
            }
        }
        view.removeFrameHandler(recorder)
        view.addFrameHandler(blocking)
        waitFor { blocking.calls.size == 1 }
        runCatching { waitFor(1000) { false } }
        // A full second later only one call has been made: frames are not handed to the busy
        // handler again while it is blocked.
        assertEquals(1, blocking.calls.size)
        release.countDown()
        waitFor { blocking.calls.size > 1 }
    }

    @Test
    fun takePictureIsCancelledByTheLicenceCheck() {
        show()
        var cancelled = 0
        val pictures = mutableListOf<ByteArray>()
        view.addTakePictureCallback(object : CameraTakePictureCallback {
            override fun onTakePictureCancelled() {
                cancelled++
            }
        })
        view.addPictureCallback(object : BasePictureCallback {
            override fun onPictureTakenInternal(
                image: ByteArray, imageOrientation: Int, finderPoints: List<PointF>, isCapturedAutomatically: Boolean
            ) {
                pictures.add(image)
            }
        })
        view.takePicture(false)
        view.takePicture(true)
        // Both takePicture calls, with false and with true, are cancelled before they return, and
        // no picture callback runs.
        assertEquals(2, cancelled)
        assertTrue(pictures.isEmpty())
    }

    @Test
    fun tapFocusesAndMetersThenShowsSuccess() {
        show()
        val preview = view.findViewById<PreviewView>(R.id.camera_preview_view)
        preview.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100f, 100f, 0))
        // Waits until the last rect drawn is in the success colour, the value ExampleRunner's
        // indicator maps to green.
        waitFor { indicatorColor() == 0xff99cc00.toInt() }
        val trigger = ShadowAnsweringCaptureSession.lastAfTrigger!!
        assertEquals(CaptureRequest.CONTROL_AF_TRIGGER_START, trigger.get(CaptureRequest.CONTROL_AF_TRIGGER))
        // The autofocus trigger request also carries one auto-exposure region, so the tap meters
        // as well as focuses.
        assertEquals(1, trigger.get(CaptureRequest.CONTROL_AE_REGIONS)!!.size)
    }

    @Test
    fun autoFocusFocusesTheCentreAndContinuousFocusCancelsIt() {
        show()
        view.autoFocus()
        waitFor { ShadowAnsweringCaptureSession.lastAfTrigger != null }
        // single() fails unless exactly one autofocus region was sent.
        val region = ShadowAnsweringCaptureSession.lastAfTrigger!!.get(CaptureRequest.CONTROL_AF_REGIONS)!!.single()
        // The centre of the 640x480 sensor.
        assertEquals(320f, region.rect.exactCenterX(), 10f)
        assertEquals(240f, region.rect.exactCenterY(), 10f)

        view.continuousFocus()
        waitFor {
            ShadowAnsweringCaptureSession.lastAfTrigger!!.get(CaptureRequest.CONTROL_AF_TRIGGER) ==
                CaptureRequest.CONTROL_AF_TRIGGER_CANCEL
        }
    }

    /** The colour of the last rect the view draws: its focus indicator. */
    private fun indicatorColor(): Int {
        val canvas = Canvas(Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888))
        view.draw(canvas)
        // Legacy graphics mode lets the shadow canvas record draw calls; 0 is returned when no
        // rect was drawn.
        return shadowOf(canvas).lastDrawnRect?.paint?.color ?: 0
    }

    @Test
    fun zoomReachesTheCameraWithinItsLimits() {
        show()
        view.setOpticalZoomLevel(0.5f)
        // Linear 0.5 between ratios 1 and 4.
        waitFor { repeatingRequest().get(CaptureRequest.CONTROL_ZOOM_RATIO) == 1.6f }
        // Levels outside 0..1, and a range whose start exceeds its end, are rejected with
        // CameraConfigurationException.
        assertThrows(CameraConfigurationException::class.java) { view.setOpticalZoomLevel(1.5f) }
        assertThrows(CameraConfigurationException::class.java) { view.setOpticalZoomLevel(-0.1f) }
        assertThrows(CameraConfigurationException::class.java) { view.setOpticalZoomRange(ZoomRange(0.8f, 0.2f)) }

        view.setPhysicalZoom(10f)
        // A physical zoom of 10 is clamped to the camera's maximum ratio.
        waitFor { repeatingRequest().get(CaptureRequest.CONTROL_ZOOM_RATIO) == StandInCameras.MAX_ZOOM }
    }

    @Test
    fun torchTurnsOn() {
        show()
        view.useFlash(true)
        waitFor { view.isFlashEnabled() }
        // The torch shows up as FLASH_MODE_TORCH in the repeating request, checked only after
        // isFlashEnabled has turned true.
        waitFor { repeatingRequest().get(CaptureRequest.FLASH_MODE) == CaptureRequest.FLASH_MODE_TORCH }
    }

    @Test
    fun orientationLocksSetTheActivitysOrientationAndTheSensorTurnsAnalysis() {
        val sensorManager = shadowOf(activity.getSystemService(SensorManager::class.java))
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        // Added before show, so the sensor is present when the view is created and started.
        sensorManager.addSensor(accelerometer)
        show()
        view.lockToLandscape(true)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)
        view.lockToPortrait(false)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.requestedOrientation)
        view.restartPreview()
        waitFor { opened == 2 }

        // Gravity along x: the device turned a quarter, so analysis frames come upright at 0 degrees.
        sensorManager.sendSensorEventToListeners(
            SensorEventBuilder.newBuilder(accelerometer, floatArrayOf(9.8f, 0f, 0f)).build()
        )
        val recorder = Recorder()
        view.addFrameHandler(recorder)
        waitFor { recorder.frames.any { it.frameOrientation == 0 } }

        // Restarted, analysis starts at the display rotation again, and the next reading of the
        // same quarter turn turns it.
        view.restartPreview()
        waitFor { opened == 3 }
        sensorManager.sendSensorEventToListeners(
            SensorEventBuilder.newBuilder(accelerometer, floatArrayOf(9.8f, 0.5f, 0f)).build()
        )
        // Cleared after the new reading, so frames at 0 from before the restart cannot satisfy the
        // wait; only frames turned by this reading count.
        recorder.frames.clear()
        waitFor { recorder.frames.any { it.frameOrientation == 0 } }

        view.unlockOrientation()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.requestedOrientation)
    }
}
