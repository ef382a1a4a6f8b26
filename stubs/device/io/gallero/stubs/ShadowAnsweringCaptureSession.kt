// Stand-in for the camera device's capture pipeline: a Robolectric shadow of CameraCaptureSessionImpl
// that answers every request with a capture result, keeps a repeating request running, draws a frame
// into each ImageReader target of it, and after an autofocus trigger reports ACTIVE_SCAN, then
// FOCUSED_LOCKED.
package io.gallero.stubs

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.impl.CameraCaptureSessionImpl
import android.os.Handler
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl
import org.robolectric.shadows.TotalCaptureResultBuilder
import org.robolectric.util.ReflectionHelpers
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

@Implements(CameraCaptureSessionImpl::class)
class ShadowAnsweringCaptureSession : ShadowCameraCaptureSessionImpl() {
    @RealObject
    private lateinit var session: CameraCaptureSessionImpl

    private val sequence = AtomicInteger()
    private var afState = CaptureResult.CONTROL_AF_STATE_INACTIVE
    private var scanResultsLeft = 0
    private var repeating: ScheduledFuture<*>? = null

    @Implementation
    override fun capture(request: CaptureRequest, callback: CameraCaptureSession.CaptureCallback?, handler: Handler?): Int =
        captureBurstRequests(listOf(request), executorOf(handler), callback)

    @Implementation
    override fun captureSingleRequest(
        request: CaptureRequest, executor: Executor, callback: CameraCaptureSession.CaptureCallback?
    ): Int = captureBurstRequests(listOf(request), executor, callback)

    @Implementation
    fun captureBurst(requests: List<CaptureRequest>, callback: CameraCaptureSession.CaptureCallback?, handler: Handler?): Int =
        captureBurstRequests(requests, executorOf(handler), callback)

    @Implementation
    fun captureBurstRequests(
        requests: List<CaptureRequest>, executor: Executor, callback: CameraCaptureSession.CaptureCallback?
    ): Int {
        val id = sequence.incrementAndGet()
        // Single and burst captures draw nothing into their targets, so an ImageReader they name
        // gets no image, unlike a real device, which fills every target of every request.
        executor.execute { requests.forEach { answer(it, callback, id) } }
        return id
    }

    @Implementation
    override fun setRepeatingRequest(
        request: CaptureRequest, callback: CameraCaptureSession.CaptureCallback?, handler: Handler?
    ): Int = setSingleRepeatingRequest(request, executorOf(handler), callback)

    @Implementation
    @Synchronized
    override fun setSingleRepeatingRequest(
        request: CaptureRequest, executor: Executor, callback: CameraCaptureSession.CaptureCallback?
    ): Int {
        val id = sequence.incrementAndGet()
        lastRepeatingRequest = request
        repeating?.cancel(false)
        // Frames come every FRAME_INTERVAL_MS whatever CONTROL_AE_TARGET_FPS_RANGE the request
        // names, where a real device paces them by that range.
        repeating = ticker.scheduleWithFixedDelay({
            executor.execute {
                drawFrames(request)
                answer(request, callback, id)
            }
        }, 0, FRAME_INTERVAL_MS, TimeUnit.MILLISECONDS)
        return id
    }

    @Implementation
    @Synchronized
    fun stopRepeating() {
        repeating?.cancel(false)
        repeating = null
    }

    @Implementation
    fun abortCaptures() = stopRepeating()

    @Implementation
    override fun close() {
        stopRepeating()
        super.close()
    }

    @Synchronized
    private fun answer(request: CaptureRequest, callback: CameraCaptureSession.CaptureCallback?, id: Int) {
        when (request.get(CaptureRequest.CONTROL_AF_TRIGGER)) {
            CaptureRequest.CONTROL_AF_TRIGGER_START -> {
                afState = CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN
                scanResultsLeft = SCAN_RESULTS
                lastAfTrigger = request
            }
            CaptureRequest.CONTROL_AF_TRIGGER_CANCEL -> {
                afState = CaptureResult.CONTROL_AF_STATE_INACTIVE
                lastAfTrigger = request
            }
            else -> if (afState == CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN && --scanResultsLeft <= 0) {
                afState = CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED
            }
        }
        val timestamp = System.nanoTime()
        // Exposure and white balance report CONVERGED in every result, where a real device's
        // results can report them searching before they settle.
        val result = TotalCaptureResultBuilder.newBuilder()
            .setSequenceId(id)
            .set(CaptureResult.CONTROL_AF_STATE, afState)
            .set(CaptureResult.CONTROL_AE_STATE, CaptureResult.CONTROL_AE_STATE_CONVERGED)
            .set(CaptureResult.CONTROL_AWB_STATE, CaptureResult.CONTROL_AWB_STATE_CONVERGED)
            .set(CaptureResult.SENSOR_TIMESTAMP, timestamp)
            .apply {
                request.get(CaptureRequest.CONTROL_AF_MODE)?.let { set(CaptureResult.CONTROL_AF_MODE, it) }
                request.get(CaptureRequest.CONTROL_AE_MODE)?.let { set(CaptureResult.CONTROL_AE_MODE, it) }
                request.get(CaptureRequest.FLASH_MODE)?.let { set(CaptureResult.FLASH_MODE, it) }
                request.get(CaptureRequest.CONTROL_ZOOM_RATIO)?.let { set(CaptureResult.CONTROL_ZOOM_RATIO, it) }
            }
            .build()
        // The result names the request it answers, as the camera service's results do.
        ReflectionHelpers.setField(result, "mRequest", request)
        val frameNumber = frames.incrementAndGet()
        ReflectionHelpers.setField(result, "mFrameNumber", frameNumber)
        // Only the started and completed callbacks are called; a real session also reports
        // onCaptureSequenceCompleted after a sequence's last result, which never comes here.
        callback?.onCaptureStarted(session, request, timestamp, frameNumber)
        callback?.onCaptureCompleted(session, request, result)
    }

    /** Draws a frame into each target that is an ImageReader's surface, so that it gets an image. */
    private fun drawFrames(request: CaptureRequest) {
        request.targets.filter { it.javaClass.name.endsWith("FakeSurface") }.forEach { surface ->
            surface.unlockCanvasAndPost(surface.lockCanvas(null))
        }
    }

    private fun executorOf(handler: Handler?): Executor = handler?.let { Executor { task -> it.post(task) } } ?: ticker

    companion object {
        const val FRAME_INTERVAL_MS = 50L

        /** How many results report the scan before focus locks. */
        const val SCAN_RESULTS = 3

        /** The request the camera repeats now, and the last one that started or cancelled autofocus. */
        @Volatile
        var lastRepeatingRequest: CaptureRequest? = null

        @Volatile
        var lastAfTrigger: CaptureRequest? = null

        private val frames = AtomicLong()

        /** Forgets the requests of an earlier device. */
        fun reset() {
            lastRepeatingRequest = null
            lastAfTrigger = null
        }
        private val ticker = Executors.newSingleThreadScheduledExecutor { Thread(it, "StandInCamera").apply { isDaemon = true } }
    }
}
