/*
 * Runs the example screen end to end on the JVM: main hands ExampleRun to JUnitCore and exits with
 * 0 or 1. run creates ExampleActivity, hooks open callbacks before resume and waits until both
 * views have opened. It then checks frames, focus, zoom and pictures in that order, each step
 * driving both views and printing one line per result. play is the loop that moves everything
 * forward, drawing the decor view and turning the main looper until its condition holds. indicator
 * reads the focus indicator's colour back from a drawn canvas.
 */
package io.gallero.example

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PointF
import android.hardware.camera2.CaptureRequest
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import androidx.camera.lifecycle.ProcessCameraProvider
import com.commonsware.cwac.camera.PictureTransaction
import io.gallero.sdk.camera.BasePictureCallback
import io.gallero.sdk.camera.CameraOpenCallback
import io.gallero.sdk.camera.CameraTakePictureCallback
import io.gallero.sdk.camera.CameraView
import io.gallero.sdk.camera.CaptureCallback
import io.gallero.sdk.camera.FrameHandler
import io.gallero.sdk.ui.camera.GalleroCameraXView
import io.gallero.stubs.ShadowAnsweringCaptureSession
import io.gallero.stubs.ShadowJpegCamera
import io.gallero.stubs.ShadowPlanesImage
import io.gallero.stubs.StandInCameras
import io.gallero.stubs.StandInWindow
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.time.Duration
import kotlin.system.exitProcess

/** Runs the example under Robolectric, which stands in for the device. */
fun main() {
    val result = JUnitCore.runClasses(ExampleRun::class.java)
    // Prints each failure's stack trace before the exit code is chosen.
    result.failures.forEach { println("Example failed: ${it.trace}") }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

/**
 * Plays the host's part for [ExampleActivity]: adds the stand-in cameras, shows the preview
 * surfaces, feeds a preview frame, taps to focus, zooms and takes pictures, and prints what the
 * views report.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
@Config(shadows = [ShadowJpegCamera::class, ShadowAnsweringCaptureSession::class, ShadowPlanesImage::class])
class ExampleRun {
    private lateinit var root: View

    /** Draws the window and runs the main thread until [done] holds or 10 s pass. */
    private fun play(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            StandInWindow.drawFrame(root)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
        // Throws IllegalStateException on timeout, which fails run and so makes main exit with 1.
        check(done()) { "timed out" }
    }

    private fun indicator(view: View): String {
        val canvas = Canvas(Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888))
        view.draw(canvas)
        // Names the colour of the last rect drawn; any other colour, or no rect at all, reads as
        // "white".
        return when (shadowOf(canvas).lastDrawnRect?.paint?.color) {
            0xff99cc00.toInt() -> "green"
            0xffff4444.toInt() -> "red"
            else -> "white"
        }
    }

    private fun frameHandler(name: String, printed: MutableSet<String>) = object : FrameHandler {
        override fun handleFrame(previewFrame: FrameHandler.Frame): Boolean {
            // printed.add is false for a name already in the set, so each view prints only its
            // first frame.
            if (printed.add(name)) with(previewFrame) {
                println("$name frame: ${width}x$height, rotation $frameOrientation, finder $finderRect")
            }
            // Returning false leaves the frame for any later handler.
            return false
        }
    }

    /**
     * An ACTION_DOWN at the view's centre, built from its current width and height.
     */
    private fun tap(view: View) = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, view.width / 2f, view.height / 2f, 0)

    @Test
    fun run() {
        // Installed on the application, since the activity does not exist until create() below.
        StandInCameras.install(RuntimeEnvironment.getApplication())
        // The callbacks are set after onCreate and before onResume opens the cameras.
        val controller = Robolectric.buildActivity(ExampleActivity::class.java).create()
        val activity = controller.get()
        root = activity.window.decorView
        val cameraX = activity.cameraXView
        val camera = activity.cameraView
        var opened = 0
        cameraX.setCameraOpenCallback(object : CameraOpenCallback {
            override fun onCameraOpened() {
                opened++
                println("GalleroCameraXView: camera opened")
            }
        })
        camera.setCameraOpenCallback(object : CameraOpenCallback {
            override fun onCameraOpened() {
                opened++
                println("CameraView: camera opened")
            }
        })
        controller.start().postCreate(null).resume().visible()
        // Both callbacks must have fired, and the CameraView must hold an open camera, before
        // frames are fed.
        play { opened == 2 && camera.camera != null }

        val printed = mutableSetOf<String>()
        cameraX.addFrameHandler(frameHandler("GalleroCameraXView", printed))
        camera.getPreviewBuffer().addFrameHandler(frameHandler("CameraView", printed))
        play { printed.contains("GalleroCameraXView") }
        val size = camera.previewSize
        // Pushes one zero-filled buffer of width * height * 3 / 2 bytes through the shadow
        // camera's preview callback, for example 460800 bytes for a 640x480 preview.
        shadowOf(camera.camera).invokePreviewCallback(ByteArray(size.width * size.height * 3 / 2))
        play { printed.contains("CameraView") }

        focus(camera, cameraX)
        zoom(camera, cameraX)
        pictures(activity, camera, cameraX)

        controller.pause().stop().destroy()
        // Shuts the CameraX provider down after destroy, so it has released its cameras before the
        // run ends.
        ProcessCameraProvider.getInstance(activity).get().shutdownAsync().get()
    }

    private fun focus(camera: CameraView, cameraX: GalleroCameraXView) {
        // Takes the first child as the preview view that receives the tap.
        val preview = cameraX.getChildAt(0)
        preview.dispatchTouchEvent(tap(preview))
        play { indicator(cameraX) == "green" }
        println("GalleroCameraXView focus: succeeded, indicator green")

        var completed = false
        camera.setAutofocusCallback(object : CameraView.AutofocusCallback {
            override fun onAutoFocusCompleted() {
                completed = true
            }
        })
        // The tap is sent again on every pass until the shadow camera records an autofocus
        // request.
        play { camera.onTouchEvent(tap(camera)); shadowOf(camera.camera).hasRequestedAutoFocus() }
        // Completes that request as successful, which lets the view call onAutoFocusCompleted.
        shadowOf(camera.camera).invokeAutoFocusCallback(true, camera.camera)
        play { completed }
        println(
            "CameraView focus: succeeded at ${camera.camera.parameters.focusAreas.single().rect}, " +
                "indicator ${indicator(camera)}"
        )
    }

    private fun zoom(camera: CameraView, cameraX: GalleroCameraXView) {
        cameraX.setOpticalZoomLevel(0.5f)
        // Null until the session has recorded a repeating request carrying a zoom ratio.
        val ratio = { ShadowAnsweringCaptureSession.lastRepeatingRequest?.get(CaptureRequest.CONTROL_ZOOM_RATIO) }
        // Waits for a ratio other than 1, so the request after the zoom is read and not an earlier
        // one.
        play { ratio() != null && ratio() != 1f }
        println("GalleroCameraXView zoom: level 0.5 is ratio ${ratio()}")

        camera.setNormalizedZoomValue(0.5f)
        // The legacy zoom is an integer step, so any non-zero step shows the level reached the
        // camera.
        play { camera.camera.parameters.zoom != 0 }
        println("CameraView zoom: level 0.5 is step ${camera.camera.parameters.zoom} of ${StandInCameras.LEGACY_MAX_ZOOM}")
    }

    private fun pictures(activity: ExampleActivity, camera: CameraView, cameraX: GalleroCameraXView) {
        var delivered = false
        camera.setCaptureCallback(object : CaptureCallback {
            override fun onImageCaptured() {
                println("CameraView: shutter")
            }
        })
        camera.addPictureCallback(object : BasePictureCallback {
            override fun onPictureTakenInternal(
                image: ByteArray, imageOrientation: Int, finderPoints: List<PointF>, isCapturedAutomatically: Boolean
            ) {
                // JPEG data begins with the bytes FF D8, so the first two bytes decide the "of
                // JPEG" note.
                val jpeg = image.size > 2 && image[0] == 0xFF.toByte() && image[1] == 0xD8.toByte()
                println(
                    "CameraView picture: ${image.size} bytes${if (jpeg) " of JPEG" else ""}, " +
                        "orientation $imageOrientation, finder ${finderPoints.map { "(%.2f, %.2f)".format(it.x, it.y) }}"
                )
                delivered = true
            }
        })
        // The transaction carries the activity's host, the one the CameraView was given in
        // onCreate.
        camera.takePicture(PictureTransaction(activity.host))
        play { delivered }

        cameraX.addTakePictureCallback(object : CameraTakePictureCallback {
            override fun onTakePictureCancelled() {
                println("GalleroCameraXView picture: cancelled by the licence check")
            }
        })
        // Nothing is awaited: GalleroCameraXViewTest shows that the cancellation has run by the
        // time takePicture returns.
        cameraX.takePicture(false)
    }
}
