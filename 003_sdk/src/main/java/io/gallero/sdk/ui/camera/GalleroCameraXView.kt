/*
 * Hosts a CameraX PreviewView and binds preview, still-capture and frame-analysis use cases to a
 * lifecycle owner. On attach it posts setupPreviewScale, which requests the process camera
 * provider; once that is ready, bindUseCases builds the use cases with sizes taken from the view,
 * binds them, reapplies stored zoom, lays out the finder and polygon overlays and installs the
 * touch handler for tap focus and pinch zoom. Analysis frames are converted to NV21 and handed,
 * one at a time, to a single-thread executor, where the finder overlay is mapped into frame
 * coordinates and the registered frame handlers are tried in turn. A picture request can wait for
 * a centre focus first, then captures, encodes through JPEGImageSaver and reports to the picture
 * callbacks along with the last finder corners. Executors are shut down on detach and recreated on
 * the next attach, and capture and focus paths check isShutdown so work arriving after detach is
 * skipped.
 */
package io.gallero.sdk.ui.camera

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.hardware.SensorManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.hardware.display.DisplayManager
import android.media.ImageReader
import android.util.AttributeSet
import android.util.Size
import android.view.MotionEvent
import android.view.OrientationEventListener
import android.view.ScaleGestureDetector
import android.view.Surface
import android.view.SurfaceHolder
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.camera.camera2.interop.Camera2Interop
import androidx.camera.core.AspectRatio
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.CameraSelector.LENS_FACING_BACK
import androidx.camera.core.CameraSelector.LENS_FACING_FRONT
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.FocusMeteringResult
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.TorchState
import androidx.camera.core.impl.ImageOutputConfig
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.core.view.children
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.OnLifecycleEvent
import com.google.common.util.concurrent.ListenableFuture
import io.gallero.sap.SdkFeature
import io.gallero.sdk.base.R
import io.gallero.sdk.camera.BasePictureCallback
import io.gallero.sdk.camera.CameraModule
import io.gallero.sdk.camera.CameraOpenCallback
import io.gallero.sdk.camera.CameraPreviewMode
import io.gallero.sdk.camera.CameraStateCallback
import io.gallero.sdk.camera.CameraTakePictureCallback
import io.gallero.sdk.camera.CaptureCallback
import io.gallero.sdk.camera.FrameHandler
import io.gallero.sdk.camera.IFinderView
import io.gallero.sdk.camera.SnapFlashView
import io.gallero.sdk.camera.ZoomRange
import io.gallero.sdk.exceptions.camera.CameraConfigurationException
import io.gallero.sdk.security.SapSingleton
import io.gallero.sdk.ui.BasePolygonView
import io.gallero.sdk.ui.camera.util.CameraImageUtils
import io.gallero.sdk.ui.camera.util.FinderViewAttributeHandler
import io.gallero.sdk.ui.camera.util.FinderViewAttributeHandlerImpl
import io.gallero.sdk.ui.camera.util.PreviewImageUtil
import io.gallero.sdk.ui.camera.util.ScaleTypeTransform
import io.gallero.sdk.util.log.Logger
import io.gallero.sdk.util.log.LoggerProvider
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Camera view that also acts as the zoom delegate and as its own finder attribute handler; the
 * finder view id is read from finderAttrHandler, which parses the XML attributes.
 */
class GalleroCameraXView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs),
    IGalleroCameraView, UiZoomDelegate, FinderViewAttributeHandler {

    /**
     * Helpers here receive the view as an explicit parameter instead of using an implicit
     * receiver.
     */
    companion object {
        const val TAG = "GalleroCameraXView"
        /**
         * Starting value of lensFacing, matching the CameraModule.BACK default of cameraModule.
         */
        const val DEFAULT_LENS_FACING = LENS_FACING_BACK

        /** Device orientation steps in degrees. */
        val ROTATION_STEPS = intArrayOf(0, 90, 180, 270)

        /**
         * How long the green or red focus rect stays visible before hideFocusRect fades it.
         */
        const val FOCUS_RESULT_DELAY_MS = 1000
        /**
         * Half the side of the drawn focus square: a tap at (200, 300) gives a rect from (125,
         * 225) to (275, 375).
         */
        const val FOCUS_RECT_HALF_SIZE = 75

        /** Time in seconds before the camera starts to focus continously again after user taps the screen. */
        const val FOCUS_AUTO_CANCEL_SECONDS = 5L
        /**
         * Threshold between the 4:3 ratio (about 1.333) and the 16:9 ratio (about 1.778) used by
         * computeAspectRatio; 5/3 is about 1.667.
         */
        const val RATIO_5_3: Double = 5.0 / 3
        /**
         * Candidate ratios for computeSnappedSize, together with RATIO_4_3 and RATIO_1_1.
         */
        const val RATIO_16_9: Double = 16.0 / 9
        const val RATIO_4_3: Double = 4.0 / 3
        const val RATIO_1_1: Double = 1.0

        /** Multiplier applied to the snapped view size to get the default resolution. */
        const val RESOLUTION_MULTIPLIER = 100

        /**
         * Mirrors the preview horizontally only for CameraModule.FRONT; every other module,
         * including FRONT_MIRRORED, gets scaleX 1. onCameraOpened fires only on a change from not
         * streaming to STREAMING, and any other state clears the flag, so each new streaming
         * session reports the camera as opened once.
         */
        private fun handleStreamState(
            galleroCameraXView: GalleroCameraXView,
            state: PreviewView.StreamState?
        ) {
            if (state == PreviewView.StreamState.STREAMING) {
                if (galleroCameraXView.cameraModule == CameraModule.FRONT) {
                    galleroCameraXView.previewView.scaleX = -1f
                } else {
                    galleroCameraXView.previewView.scaleX = 1f
                }
                if (!galleroCameraXView.streaming) {
                    galleroCameraXView.streaming = true
                    galleroCameraXView.cameraOpenCallback.onCameraOpened()
                }
            } else {
                galleroCameraXView.streaming = false
            }
        }

        /**
         * Runs only once the preview view has a display; without one this attach sets no scale
         * type and requests no camera provider. The scale type is set before binding because
         * bindUseCases passes the same scale type to the metering point factory.
         */
        private fun setupPreviewScale(galleroCameraXView: GalleroCameraXView) {
            if(galleroCameraXView.previewView.display != null) {
                galleroCameraXView.displayId = galleroCameraXView.previewView.display.displayId

                // Setup scaleType of PreviewView for correct matrix scale calculation
                // to transform points from bitmap coordinates to view coordinates
                galleroCameraXView.previewView.scaleType = galleroCameraXView.toScaleType(galleroCameraXView.previewMode)

                galleroCameraXView.requestCameraProvider()

                // Update pinch detector when galleroCameraXView becomes attached
                galleroCameraXView.updatePinchDetector()
            }

        }

        /**
         * Called from a listener on the completed future, so get() returns at once or throws for a
         * failed or cancelled focus. The callback runs in finally, so a waiting capture proceeds
         * whether focusing succeeded or not.
         */
        private fun notifyFocusCompleted(
            future: ListenableFuture<FocusMeteringResult>,
            galleroCameraXView: GalleroCameraXView,
            autofocusCallback: AutoFocusCallback?
        ) {
            try {
                future.get() // if running it can throw an exception
            } catch (e: Exception) {
                galleroCameraXView.logger.logException(e)
            } finally {
                autofocusCallback?.onAutoFocusCompleted()
            }
        }

        /**
         * Fades only a rect already coloured by showFocusResult; if a newer tap has reset the
         * paint to white, this delayed call leaves that new rect visible.
         */
        private fun hideFocusRect(galleroCameraXView: GalleroCameraXView) {
            if (galleroCameraXView.paint.color != Color.WHITE) {
                galleroCameraXView.paint.alpha = 0
                galleroCameraXView.invalidate()
            }
        }

        /**
         * Runs on the main executor after the future completes, so get() does not block; binding
         * follows right away.
         */
        private fun onCameraProviderReady(
            galleroCameraXView: GalleroCameraXView,
            cameraProviderFuture: ListenableFuture<ProcessCameraProvider>
        ) {
            galleroCameraXView.cameraProvider = cameraProviderFuture.get()
            galleroCameraXView.bindUseCases()
        }

        /**
         * Reapplies the linear zoom stored by setOpticalZoomLevel to the newly bound camera.
         */
        private fun applyLinearZoom(galleroCameraXView: GalleroCameraXView) {
            galleroCameraXView.camera?.cameraControl?.setLinearZoom(galleroCameraXView.linearZoom)
        }

        /**
         * Reapplies the stored zoom ratio through setPhysicalZoom, which clamps it to the camera's
         * range.
         */
        private fun applyPhysicalZoom(galleroCameraXView: GalleroCameraXView) {
            galleroCameraXView.setPhysicalZoom(galleroCameraXView.physicalZoom)
        }


        /**
         * With pinch zoom enabled, any multi-pointer event cancels tap focus so the camera goes
         * back to continuous focus, then feeds the scale detector; every other event goes to
         * focusOnTouch, which reacts only to ACTION_DOWN. All events are consumed.
         */
        private fun handleTouch(
            galleroCameraXView: GalleroCameraXView,
            v: View,
            event: MotionEvent
        ): Boolean {
            if (galleroCameraXView.pinchToZoomEnabled.get() && event.pointerCount > 1) {
                galleroCameraXView.continuousFocus()
                galleroCameraXView.scaleDetector?.onTouchEvent(event)
            } else {
                galleroCameraXView.focusOnTouch(event)
            }
            return true
        }

        /**
         * Runs on the UI thread; any failure of the focus future is shown like an unsuccessful
         * focus, with the red colour.
         */
        private fun onFocusResult(
            future: ListenableFuture<FocusMeteringResult>,
            galleroCameraXView: GalleroCameraXView
        ) {
            try {
                val result = future.get()
                galleroCameraXView.showFocusResult(result.isFocusSuccessful)
            } catch (e: Exception) {
                galleroCameraXView.logger.logException(e)

                // We always show the focus rect with fail color
                galleroCameraXView.showFocusResult(false)
            }

        }

        /**
         * The future listener runs on cameraExecutor, so the result is posted to the UI thread,
         * where the paint is changed and invalidate is called.
         */
        private fun postFocusResult(
            galleroCameraXView: GalleroCameraXView,
            future: ListenableFuture<FocusMeteringResult>
        ) {
            galleroCameraXView.previewView.post {
                onFocusResult(future, galleroCameraXView)
            }
        }
    }

    constructor(context: Context): this(context, null)

    private var logger: Logger = LoggerProvider.getLogger()

    /**
     * Child from the inflated layout that shows the stream and whose surface provider feeds the
     * Preview use case.
     */
    private val previewView: PreviewView

    /**
     * Set in onCameraProviderReady; startPreview and stopPreview check isInitialized, while
     * bindUseCases and unbindUseCases assume it is set.
     */
    private lateinit var cameraProvider: ProcessCameraProvider
    private val cameraManager: CameraManager

    /**
     * When false, taps draw no rect and start no focus.
     */
    private var autoFocusOnTouch = true

    /**
     * Draws the focus rect; its colour also marks state: white means the rect is waiting for a
     * result, and any other colour means a result is already shown.
     */
    private val paint = Paint()

    /**
     * Coordinates of the rect to draw the shape of the focus tap
     */
    private var focusRect: Rect? = null

    /**
     * Set by each takePicture call and read only when a JPEG is saved, so overlapping captures see
     * the value of the latest call.
     */
    private var capturedAutomatically: Boolean = false

    /**
     * Configuration of the camera preview
     */
    private var previewSize: Size? = null
    /**
     * Rebuilt on every bind from the display, camera info, preview size and view size; while null,
     * tap focus and centre focus do nothing.
     */
    private var meteringPointFactory: PreviewViewMeteringPointFactory? = null

    /**
     * Atomic because it is read in the touch path and can be changed from any thread through
     * usePinchToZoom.
     */
    private val pinchToZoomEnabled = AtomicBoolean(true)
    private var scaleDetector: ScaleGestureDetector? = null
    /**
     * Bounds on linear zoom, in 0..1, enforced by the pinch handler and by setOpticalZoomRange.
     */
    private var zoomRange: ZoomRange = ZoomRange(0.0f, 1.0f)
    /**
     * -1 means no linear zoom was requested; any other value is reapplied after each bind.
     */
    private var linearZoom = -1f
    /**
     * -1 means no zoom ratio was requested; any other value is reapplied through setPhysicalZoom
     * after each bind.
     */
    private var physicalZoom: Float = -1f

    private var displayId: Int = -1
    /**
     * CameraX lens constant derived from cameraModule; FRONT and FRONT_MIRRORED both select the
     * front lens.
     */
    private var lensFacing = DEFAULT_LENS_FACING
    /**
     * Chooses the lens and how frames are mirrored: FRONT mirrors only the preview, FRONT_MIRRORED
     * mirrors only analysis frames.
     */
    private var cameraModule: CameraModule = CameraModule.BACK

    /**
     * Read when the Preview is built, so a change takes effect only on the next bind.
     */
    private val minFocusDistanceLocked = AtomicBoolean(false)

    private var imageCapture: ImageCapture? = null
    private var preview: Preview? = null
    private var imageAnalysis: ImageAnalysis? = null
    /**
     * Kept across binds, so registered frame handlers survive restartPreview and reattachment.
     */
    private val frameAnalyzer = FrameAnalyzer()
    /**
     * Set by each successful bindToLifecycle; methods that drive focus, zoom or torch do nothing
     * while it is null.
     */
    private var camera: Camera? = null

    /**
     * Wrappers registered as lifecycle observers; removal matches the wrapped callback by
     * identity.
     */
    private val stateCallbacks = mutableSetOf<CameraStateCallbackWrapper>()
    private val pictureCallbacks = mutableSetOf<BasePictureCallback>()
    private val takePictureCallbacks = mutableSetOf<CameraTakePictureCallback>()
    private var captureCallback: CaptureCallback? = null

    /**
     * Null-object default, so stream-state handling can call it without a null check.
     */
    private var cameraOpenCallback: CameraOpenCallback = CameraOpenCallback.NULL
    private var previewMode = CameraPreviewMode.FILL_IN

    private var forceMaxSnappingSize = false

    /**
     * Output sizes of the current lens for the preview and analysis use cases; empty when no
     * camera matches lensFacing.
     */
    var supportedPreviewSizes: Array<Size> = arrayOf()
    /**
     * Output sizes of the current lens for still capture; the largest is chosen when
     * forceMaxSnappingSize is set and no picture size was given.
     */
    var supportedPictureSizes: Array<Size> = arrayOf()

    /**
     * Flag indicating whether the device orientation should
     * be locked while a document is snapped.
     */
    private var orientationLocked = false

    /**
     * Flag indicating if the picture should be rotated while
     * the device orientation is locked.
     */
    private var lockPictureOrientation = false

    private var finderAttrHandler: FinderViewAttributeHandler

    /**
     * Finder distance thresholds in pixels, passed unchanged in every frame given to the handlers.
     */
    private var innerThreshold: Int = context.resources.getDimensionPixelSize(R.dimen.default_finder_inner_threshold)
    private var outerThreshold: Int = context.resources.getDimensionPixelSize(R.dimen.default_finder_outer_threshold)
    /**
     * Normalized finder corners, clockwise from top-left, written by processFrame on the frame
     * executor and read when a picture is saved; empty when no visible finder overlay was found.
     */
    private var finderPoints: List<PointF> = emptyList()

    /**
     * Pause, in milliseconds, between focus completion and the capture started by takePicture.
     */
    private var delayAfterFocusCompleteMs: Long = 20

    /**
     * Resolved on first access, which happens at attach when the display listener is registered.
     */
    private val displayManagerLazy: Lazy<DisplayManager> =  lazy(DisplayManagerProvider(context))

    private val flashView: SnapFlashView

    /**
     * Single-thread executors: cameraExecutor runs capture I/O, focus listeners and JPEG saving,
     * analysisExecutor runs the analyzer, and frameExecutor runs processFrame. All three are
     * replaced together on attach after a detach has shut them down.
     */
    private var cameraExecutor = Executors.newSingleThreadExecutor()
    private var analysisExecutor = Executors.newSingleThreadExecutor()
    private var frameExecutor = Executors.newSingleThreadExecutor()

    /**
     * Keeps the target rotation of all three use cases in step with the view's display when it
     * rotates.
     */
    private val displayListener = object : DisplayManager.DisplayListener {
        override fun onDisplayAdded(displayId: Int) = Unit

        override fun onDisplayRemoved(displayId: Int) = Unit

        @SuppressLint("UnsafeOptInUsageError")
        override fun onDisplayChanged(displayId: Int) {
            // Events for other displays are ignored; display is the display this view is attached
            // to.
            if (displayId == display.displayId) {
                val rotation = display.rotation
                logger.d(TAG, "Rotation changed: $rotation")
                imageCapture?.setTargetRotation(rotation)
                preview?.setTargetRotation(rotation)
                imageAnalysis?.setTargetRotation(rotation)
            }
        }
    }

    private val orientationHandler: OrientationHandler

    private var streaming = false

    /**
     * Looks up the finder by finderViewId among the parent's descendants, then the grandparent's;
     * returns null when nothing is found or the view is not an IFinderView.
     */
    private val finderView: IFinderView?
        get() {
            val parentView = parent as? ViewGroup ?: return null
            val view = parentView.findViewById<View>(finderViewId) ?:
            (parentView.parent as? ViewGroup)?.findViewById<View>(finderViewId) ?: return null

            return view as? IFinderView
        }

    private val displayManager: DisplayManager
        get() = displayManagerLazy.value

    override fun getFinderViewId(): Int {
        return finderAttrHandler.getFinderViewId()
    }

    /**
     * Order matters: the layout must be inflated before previewView and flashView are looked up.
     * The stream state is observed only when the context is a LifecycleOwner; otherwise
     * onCameraOpened is never called and the front mirroring in handleStreamState is not applied.
     */
    init {
        paint.color = ContextCompat.getColor(context, android.R.color.white)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth =  resources.getDimension(R.dimen.touch_focus_polygon_width)
        paint.isAntiAlias = true


        inflate(context, R.layout.gallero_camerax_view, this)


        previewView = findViewById(R.id.camera_preview_view)
        // COMPATIBLE mode renders the preview through a TextureView.
        previewView.implementationMode = PreviewView.ImplementationMode.COMPATIBLE

        if (context is LifecycleOwner) {
            previewView.previewStreamState.observe(context) { state ->
                handleStreamState(this, state)
            }
        }

        cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        // Fills the supported size arrays for the default back lens; setCameraModule refreshes
        // them for another lens.
        updateCameraSizes()

        // Parses the finder attributes from this view's XML attributes.
        finderAttrHandler = FinderViewAttributeHandlerImpl(context, attrs)

        // Created disabled; it is enabled only during binding with a locked device orientation.
        orientationHandler = OrientationHandler(context)
        flashView = findViewById(R.id.flashView)
        flashView.visibility = View.GONE
    }

    override fun getDelayAfterFocusCompleteMs(): Long {
        return delayAfterFocusCompleteMs
    }

    override fun setDelayAfterFocusCompleteMs(delayAfterFocusCompleteMs: Long) {
        this.delayAfterFocusCompleteMs = delayAfterFocusCompleteMs

    }

    /**
     * Notified by focusCenter once its focus action has finished, whether it succeeded or not.
     */
    interface AutoFocusCallback {
        fun onAutoFocusCompleted()
    }

    /**
     * lastRotation is cleared so the first sensor reading after reattach is always applied. Setup
     * is posted so the preview view has a display before setupPreviewScale checks it.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        orientationHandler.lastRotation = -1

        // Executors shut down by an earlier detach are replaced, so a new bind can run its tasks.
        if (cameraExecutor.isShutdown) {
            cameraExecutor = Executors.newSingleThreadExecutor()
            analysisExecutor = Executors.newSingleThreadExecutor()
            frameExecutor = Executors.newSingleThreadExecutor()
        }

        // A null handler delivers display events on the looper of the calling thread, here the
        // main thread.
        displayManager.registerDisplayListener(displayListener, null)

        post {  setupPreviewScale(this) }
    }

    /**
     * Reverses onAttachedToWindow: the flash animation is cancelled, the use cases are unbound,
     * executors are shut down and the display and orientation listeners are removed.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        flashView.cancel()
        // The camera is released with the view, and the next attach binds it again.
        stopPreview()
        // The next attach creates new executors. After detach, capture and focus results are
        // skipped by their isShutdown checks.
        cameraExecutor.shutdown()
        analysisExecutor.shutdown()
        frameExecutor.shutdown()
        displayManager.unregisterDisplayListener(displayListener)
        orientationHandler.disable()

        // Clearing the use cases makes a later capture find no imageCapture and return without
        // work.
        preview = null
        imageCapture = null
        imageAnalysis = null
    }

    /**
     * The listener runs on the main executor, so binding happens on the UI thread.
     */
    private fun requestCameraProvider() {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(context)
        cameraProviderFuture.addListener({
            onCameraProviderReady(this@GalleroCameraXView, cameraProviderFuture)
        }, ContextCompat.getMainExecutor(context))
    }


    /**
     * Rebuilds the whole camera session. Everything is unbound first, then Preview, ImageCapture
     * and ImageAnalysis are built with the display rotation and configured sizes and bound
     * together. Surface, zoom, overlays, metering, orientation sensor and touch listener are then
     * set up in that order. With no lifecycle owner the use cases are built but nothing is bound,
     * and any exception from binding is only logged.
     */
    @SuppressLint("RestrictedApi", "ClickableViewAccessibility")
    private fun bindUseCases() {
        // Requires the preview view to have a display; setupPreviewScale checks this before the
        // first bind.
        val rotation = previewView.display.rotation

        val cameraSelector = CameraSelector.Builder()
            .requireLensFacing(lensFacing)
            .build()

        unbindUseCases()

        // Uses previewFrameSize against the preview sizes; the fixed focus distance is applied
        // only while minFocusDistanceLocked is set.
        preview = Preview.Builder()
            .setTargetRotation(rotation)
            .apply { configureResolution(previewFrameSize, supportedPreviewSizes) }
            .apply { if (minFocusDistanceLocked.get()) applyFocusSettings(this) }
            .build()

        // Minimizes capture latency and runs capture I/O on cameraExecutor; pictureSize is matched
        // against the still-capture sizes.
        imageCapture = ImageCapture.Builder()
            .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
            .setTargetRotation(rotation)
            .setIoExecutor(cameraExecutor)
            .apply { configureResolution(pictureSize, supportedPictureSizes) }
            .build()

        // Only the newest frame is kept when analysis falls behind, and frames reach frameAnalyzer
        // on analysisExecutor.
        imageAnalysis = ImageAnalysis.Builder()
            .setTargetRotation(rotation)
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .setImageQueueDepth(3)
            .apply { configureResolution(analyzerFrameSize, supportedPreviewSizes) }
            .build()
            .apply {
                setAnalyzer(analysisExecutor, frameAnalyzer)
            }


        try {
            lifecycleOwner?.let { owner ->
                camera = cameraProvider.bindToLifecycle(
                    owner,
                    cameraSelector,
                    preview!!,
                    imageCapture!!,
                    imageAnalysis!!
                )
                // The surface provider is set after binding so the preview stream starts on the
                // newly bound camera.
                preview?.setSurfaceProvider(previewView.surfaceProvider)

                // Zoom is posted so it is applied after the binding call has returned.
                if (linearZoom != -1f) {
                    post { applyLinearZoom(this) }
                }

                if (physicalZoom != -1f) {
                    post { applyPhysicalZoom(this) }
                }

                // The attached resolution is in sensor orientation; the overlays get the version
                // normalized to the display orientation.
                val originalSize = preview?.attachedSurfaceResolution
                val size = normalizeSettledSize(originalSize)

                if (size != null) {
                    updateFinderParameters(size)
                    layoutPolygon(size)
                }

                // The un-normalized size goes to the metering point factory.
                previewSize = originalSize

                val infoCamera = camera!!.cameraInfo
                meteringPointFactory = PreviewViewMeteringPointFactory(
                    display,
                    infoCamera,
                    previewSize,
                    toScaleType(previewMode),
                    width,
                    height
                )

                // Only a locked orientation without a locked picture orientation needs the sensor
                // to steer capture and analysis rotation.
                if (orientationLocked && !lockPictureOrientation) {
                    // The new use cases start at the display rotation, so the next reading is
                    // applied even when it maps to the last rotation.
                    orientationHandler.reset()
                    orientationHandler.enable()
                }

                // Installed on every bind.
                previewView.setOnTouchListener { v, event ->
                    handleTouch(this, v, event)
                }
            }
        } catch (e: Exception) {
            logger.logException(e)
        }
    }


    /**
     * With forceMaxSnappingSize, a given size becomes the default resolution; with no size the
     * largest supported size by area is used, e.g. between 1920x1080 (2,073,600 pixels) and
     * 4000x3000 (12,000,000 pixels) it picks 4000x3000. Without the flag the size is applied
     * through applyTargetResolution.
     */
    @SuppressLint("RestrictedApi")
    private fun ImageOutputConfig.Builder<*>.configureResolution(
        customSize: Size?,
        sizes: Array<Size>
    ) {
        if (forceMaxSnappingSize) {
            if (customSize == null || setDefaultResolution(customSize) == null) {
                // Fall back to the largest supported size
                val size = sizes.ifEmpty { null }
                    ?.reduce { acc, value ->
                        if (acc.width * acc.height < value.width * value.height) value else acc
                    }

                size?.let { setDefaultResolution(it) }
            }
        } else {
            applyTargetResolution(customSize)
        }
    }

    /**
     * Turns autofocus off and sets the lens focus distance, in diopters, to the
     * LENS_INFO_MINIMUM_FOCUS_DISTANCE of the first camera id matching lensFacing, or to 0 when
     * that key is missing; in Camera2 a focus distance of 0 means infinity. Nothing is set when no
     * camera matches.
     */
    private fun applyFocusSettings(useCaseBuilder: Preview.Builder) {
        cameraManager.cameraIdList.firstOrNull { matchesLensFacing(it) }?.let { id ->
            val infinityFocus = cameraManager
                .getCameraCharacteristics(id)
                .get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE)
                ?: 0f
            val camera2Interop = Camera2Interop.Extender<Preview>(useCaseBuilder)
            camera2Interop.setCaptureRequestOption(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF)
            camera2Interop.setCaptureRequestOption(CaptureRequest.LENS_FOCUS_DISTANCE, infinityFocus)
        }
    }

    /**
     * A given size becomes the target resolution. Otherwise the snapped view size times
     * RESOLUTION_MULTIPLIER becomes the default resolution; a square snapped size also targets
     * that resolution, and any other shape targets an aspect ratio instead.
     */
    @SuppressLint("RestrictedApi")
    private fun ImageOutputConfig.Builder<*>.applyTargetResolution(targetResolution: Size?) {
        if (targetResolution != null) {
            setTargetResolution(targetResolution)
        } else {
            val snappedSize = computeSnappedSize()
            val pseudoMaxRes = Size(
                snappedSize.width * RESOLUTION_MULTIPLIER,
                snappedSize.height * RESOLUTION_MULTIPLIER
            )
            setDefaultResolution(pseudoMaxRes)

            if (snappedSize.width == snappedSize.height) {
                setTargetResolution(pseudoMaxRes)
            } else {
                setTargetAspectRatio(computeAspectRatio())
            }
        }
    }

    /**
     * The snapped size always has width >= height, so the ratio is at least 1; a 2340x1316 snapped
     * size gives about 1.778, above 5/3, so 16:9.
     */
    private fun computeAspectRatio(): Int {
        val snappedSize = computeSnappedSize()
        return if (snappedSize.width.toDouble() / snappedSize.height > RATIO_5_3) {
            AspectRatio.RATIO_16_9
        } else {
            AspectRatio.RATIO_4_3
        }
    }

    /**
     * Snaps the measured view shape to the nearest of 4:3, 16:9 and 1:1, in landscape form. For a
     * 1080x2340 view the ratio is about 2.167, 16:9 is closest, and the result is 2340x1316. An
     * unmeasured 0x0 view gives a NaN ratio, no comparison succeeds, 1:1 is kept and the result is
     * 0x0.
     */
    private fun computeSnappedSize(): Size {
        val initialSize = Size(measuredWidth, measuredHeight)
        val targetWidth = max(initialSize.width, initialSize.height)
        val targetHeight = min(initialSize.width, initialSize.height)
        val actualRatio = targetWidth.toDouble() / targetHeight

        val expectedRatios = listOf(
            RATIO_4_3,
            RATIO_16_9,
            RATIO_1_1
        )
        // Find the minimal difference with one of the desired ratios
        var snappedRatio = RATIO_1_1
        for (ratio in expectedRatios) {
            // A strict less-than keeps the earlier ratio on a tie, starting from 1:1.
            if (abs(ratio - actualRatio) < abs(snappedRatio - actualRatio)) {
                snappedRatio = ratio
            }
        }
        // Calculate the new size based on the larger dimension
        val newWidth = targetWidth.toDouble()
        val newHeight = (newWidth / snappedRatio).toInt()

        return Size(targetWidth, newHeight)
    }


    /**
     * Only preview and imageCapture are cleared; imageAnalysis and camera keep their references
     * until the next bind or detach.
     */
    private fun unbindUseCases() {
        cameraProvider.unbindAll()
        preview = null
        imageCapture = null
    }

    /**
     * Draws a white rect at once, then meters autofocus and autoexposure at the tapped point;
     * CameraX cancels the action after FOCUS_AUTO_CANCEL_SECONDS and returns to continuous focus.
     * The colour change is requested only while cameraExecutor is running.
     */
    private fun focusOnTouch(event: MotionEvent) {
        if (event.action == MotionEvent.ACTION_DOWN && autoFocusOnTouch) {
            setFocusRect(event)
            meteringPointFactory?.createPoint(event.x, event.y)?.let { point ->
                    val action = FocusMeteringAction.Builder(point, FocusMeteringAction.FLAG_AF)
                        .addPoint(point, FocusMeteringAction.FLAG_AE)
                        .setAutoCancelDuration(FOCUS_AUTO_CANCEL_SECONDS, TimeUnit.SECONDS)
                        .build()

                    val future = camera?.cameraControl?.startFocusAndMetering(action)

                    if (!cameraExecutor.isShutdown && future != null) {
                        future.addListener(
                            {
                                postFocusResult(this, future)
                            }, cameraExecutor
                        )
                    }

                }
        }
    }

    /**
     * Same focus action as a tap, but at the centre of the preview and without drawing a rect; the
     * callback is attached only when a future exists and cameraExecutor is running.
     */
    private fun focusCenter(autofocusCallback: AutoFocusCallback?) {
        val currentY = previewView.measuredHeight / 2
        val currentX = previewView.measuredWidth / 2

        meteringPointFactory?.createPoint(currentX.toFloat(), currentY.toFloat())
            ?.let { point ->
                val action = FocusMeteringAction.Builder(point, FocusMeteringAction.FLAG_AF)
                    .addPoint(point, FocusMeteringAction.FLAG_AE)
                    .setAutoCancelDuration(FOCUS_AUTO_CANCEL_SECONDS, TimeUnit.SECONDS)
                    .build()

                val future = camera?.cameraControl?.startFocusAndMetering(action)

                if (!cameraExecutor.isShutdown && future != null) {
                    future.addListener(
                        {
                            notifyFocusCompleted(future, this, autofocusCallback)
                        },
                        cameraExecutor
                    )
                }
        }

    }

    /**
     * Setting the opaque white colour also restores the alpha cleared by an earlier hide, so the
     * new rect is visible.
     */
    private fun setFocusRect(event: MotionEvent) {
        paint.color = ContextCompat.getColor(context, android.R.color.white)
        val halfSize = FOCUS_RECT_HALF_SIZE.toFloat()
        val x = event.x
        val y = event.y
        focusRect = Rect((x - halfSize).toInt(), (y - halfSize).toInt(), (x + halfSize).toInt(), (y + halfSize).toInt())
        invalidate()
    }

    /**
     * Colors the focus rect by the focus result and hides it after a delay.
     */
    private fun showFocusResult(success: Boolean) {
        // Results that arrive before any tap has drawn a rect are ignored.
        if (focusRect == null) return

        // A second result for a rect that is already coloured hides it immediately instead of
        // recolouring it.
        if (paint.color != Color.WHITE) {
            paint.alpha = 0
            invalidate()
            return
        }

        paint.color = ContextCompat.getColor(
            context,
            if (success) android.R.color.holo_green_light else android.R.color.holo_red_light
        )
        invalidate()
        postDelayed({ hideFocusRect(this) }, FOCUS_RESULT_DELAY_MS.toLong())
    }

    private fun toScaleType(previewMode: CameraPreviewMode): PreviewView.ScaleType {
        return when (previewMode) {
            CameraPreviewMode.FIT_IN -> PreviewView.ScaleType.FIT_CENTER
            CameraPreviewMode.FILL_IN -> PreviewView.ScaleType.FILL_CENTER
        }
    }

    /**
     * Update the polygon view layout parameters to match the camera preview.
     *
     * @param previewSize The camera preview size to adjust the polygon view to.
     */
    private fun layoutPolygon(previewSize: Size) {
        val finderView = getChildAt(children.indexOfFirst { it is BasePolygonView })
            ?: (parent as? ViewGroup)?.children?.firstOrNull { it is BasePolygonView }
            ?: return

        layoutPolygonView(this, finderView, previewSize)
    }

    /**
     * Shrinks or grows the polygon view to the scaled preview with symmetric margins: a 1080 px
     * wide container with a horizontal scale of 0.8 gives a width of 864 and margins of 108 on
     * each side, and a scale above 1 gives negative margins.
     */
    private fun layoutPolygonView(
        container: View,
        polygonView: View,
        previewSize: Size
    ) {
        val scale =
            if (previewMode == CameraPreviewMode.FIT_IN) {
                ScaleTypeTransform.getFitScaleWithBufferAspectRatio(
                    container,
                    previewSize
                )
            } else {
                ScaleTypeTransform.getFillScaleWithBufferAspectRatio(
                    container,
                    previewSize
                )
            }
        val viewWidth = container.measuredWidth
        val viewHeight = container.measuredHeight

        val resultWidth = viewWidth * scale.first
        val resultHeight = viewHeight * scale.second
        // The polygon view's layout params must be FrameLayout.LayoutParams or a subclass,
        // otherwise this cast throws.
        val layoutParams = polygonView.layoutParams as LayoutParams
        layoutParams.leftMargin = ((viewWidth - resultWidth) / 2.0f).toInt()
        layoutParams.rightMargin = ((viewWidth - resultWidth) / 2.0f).toInt()
        layoutParams.topMargin = ((viewHeight - resultHeight) / 2.0f).toInt()
        layoutParams.bottomMargin = ((viewHeight - resultHeight) / 2.0f).toInt()
        polygonView.layoutParams = layoutParams
    }

    /**
     * Skipped while detached, since the finder lookup starts from the parent.
     */
    private fun updateFinderParameters(previewSize: Size) {
        if (parent == null) return

        finderView?.setCameraParameters(previewSize.width, previewSize.height, previewMode)
    }

    /**
     * Normalize preview resolution to portrait orientations.
     */
    private fun normalizeSettledSize(value: Size?): Size? {
        value ?: return null

        return if (
            (ScaleTypeTransform.rotationDegreesFromSurfaceRotation(display.rotation) == 0 ||
                (ScaleTypeTransform.rotationDegreesFromSurfaceRotation(display.rotation) == 180)) &&
            (ScaleTypeTransform.isNaturalPortrait(context, display.rotation) && (value.width > value.height)) ||
            (ScaleTypeTransform.rotationDegreesFromSurfaceRotation(display.rotation) == 90 ||
                ScaleTypeTransform.rotationDegreesFromSurfaceRotation(display.rotation) == 270) &&
            (value.height > value.width)
        ) {
            Size(value.height, value.width)
        } else {
            value
        }
    }

    /**
     * Returns the part of the frame visible in the view, normalized to 0..1. In FILL_IN, a
     * 1080x2340 view with a 1080x1920 frame scales by 2340/1920 = 1.21875, giving a 1316x2340
     * image and a 118 px horizontal overflow, so the rect is about (0.090, 0, 0.910, 1).
     */
    private fun computePreviewRect(previewWidth: Int, previewHeight: Int, previewMode: CameraPreviewMode): RectF {
        // view size, e.g. ScrollView screen size
        val viewWidth = measuredWidth
        val viewHeight = measuredHeight

        val resultWidth: Int
        val resultHeight: Int

        // Unify the 2 preview modes
        val modeFit = previewMode == CameraPreviewMode.FIT_IN

        if (modeFit) {
            // In the case of FIT_IN mode, the preview size is the full view size
            return RectF(0f, 0f, 1f, 1f)
        } else {
            // In the case of FILL_IN mode, we need to determine what the scaled preview result size
            // will be so we can position the mask views correctly.
            if ((viewHeight / previewHeight.toDouble()) > (viewWidth / previewWidth.toDouble())) {
                resultWidth = (previewWidth * (viewHeight / previewHeight.toDouble())).toInt()
                resultHeight = viewHeight
            } else {
                resultWidth = viewWidth
                resultHeight = (previewHeight * (viewWidth / previewWidth.toDouble())).toInt()
            }

            val xOffset = (resultWidth - viewWidth) / 2
            val yOffset = (resultHeight - viewHeight) / 2

            val x1 = (xOffset.toFloat() / resultWidth.toFloat()).clamped(0f, 1f)
            val y1 = (yOffset.toFloat() / resultHeight.toFloat()).clamped(0f, 1f)
            val x2 = ((resultWidth - xOffset).toFloat() / resultWidth.toFloat()).clamped(0f, 1f)
            val y2 = ((resultHeight - yOffset).toFloat() / resultHeight.toFloat()).clamped(0f, 1f)

            return RectF(x1, y1, x2, y2)
        }
    }

    /**
     * Maps the visible finder overlay, minus its overlay paddings, into normalized frame
     * coordinates, using the size of the overlay's own parent. In FILL_IN, with a 1080x2340
     * parent, a 1080x1920 frame and an overlay from (140, 800) to (940, 1400), the image is
     * 1316x2340 with an x offset of 118, giving about (0.196, 0.342, 0.804, 0.598). Returns null
     * when detached, when the overlay is not a FinderOverlayView, or when it is not visible.
     */
    private fun computeFinderRect(previewWidth: Int, previewHeight: Int, previewMode: CameraPreviewMode): RectF? {
        if (parent == null) return null

        val frame = finderView as? FinderOverlayView ?: return null

        if (frame.visibility != View.VISIBLE)
            return null

        // size of the view containing the finder
        val parent = frame.parent as ViewGroup

        val viewWidth = parent.measuredWidth
        val viewHeight = parent.measuredHeight

        val frameRect = Rect()

        frame.getDrawingRect(frameRect)

        // frameRect is moved into the coordinates of the frame's parent, the same view whose size
        // gives viewWidth and viewHeight.
        parent.offsetDescendantRectToMyCoords(frame, frameRect)

        frameRect.left += frame.overlayLeftPadding
        frameRect.top += frame.overlayTopPadding
        frameRect.right -= frame.overlayRightPadding
        frameRect.bottom -= frame.overlayBottomPadding

        val heightScale = viewHeight / previewHeight.toDouble()
        val widthScale = viewWidth / previewWidth.toDouble()

        val resultWidth: Int
        val resultHeight: Int

        // FIT_IN scales the preview by the smaller factor, FILL_IN by the larger one
        val scaleByWidth = if (previewMode == CameraPreviewMode.FILL_IN) {
            !(heightScale > widthScale)
        } else {
            heightScale > widthScale
        }

        // In FIT_IN the smaller factor leaves empty bands, so an offset becomes negative and the
        // affected coordinates may be clamped to 0 or 1.
        if (scaleByWidth) {
            resultWidth = viewWidth
            resultHeight = (previewHeight * widthScale).toInt()
        } else {
            resultWidth = (previewWidth * heightScale).toInt()
            resultHeight = viewHeight
        }
        // offset of the resulting frame relative to the view
        val xOffset = (resultWidth - viewWidth) / 2
        val yOffset = (resultHeight - viewHeight) / 2

        return RectF(
            ((xOffset + frameRect.left).toFloat() / resultWidth).clamped(0f, 1f),
            ((yOffset + frameRect.top).toFloat() / resultHeight).clamped(0f, 1f),
            ((xOffset + frameRect.right).toFloat() / resultWidth).clamped(0f, 1f),
            ((yOffset + frameRect.bottom).toFloat() / resultHeight).clamped(0f, 1f)
        )
    }

    /**
     * Limits the value to min..max; values already in range are returned unchanged.
     */
    private fun Float.clamped(min: Float, max: Float): Float {
        if (this < min) {
            return min
        }
        if (this > max) {
            return max
        }
        return this
    }

    /**
     * Matches the exact runtime class, so a subclass instance is not returned for its parent
     * class.
     */
    override fun <T : FrameHandler?> getAttachedFrameHandler(clazz: Class<T>): T? {
        logger.logMethod()
        return frameAnalyzer.findHandler(clazz)
    }

    /**
     * Both this method and FrameAnalyzer.addHandler lock, on the view and on the handler set
     * respectively.
     */
    @Synchronized
    override fun addFrameHandler(frameHandler: FrameHandler) {
        frameAnalyzer.addHandler(frameHandler)
    }

    @Synchronized
    override fun removeFrameHandler(frameHandler: FrameHandler) {
        frameAnalyzer.removeHandler(frameHandler)
    }

    /**
     * Frame geometry uses the new mode from the next frame on, but the PreviewView scale type and
     * metering factory pick it up only on the next attach or bind.
     */
    override fun setPreviewMode(previewMode: CameraPreviewMode) {
        this.previewMode = previewMode
    }

    override fun takePicture(acquireFocus: Boolean) {
        takePicture(acquireFocus, false)
    }

    /**
     * Returns silently, with no cancelled callback, while the lifecycle is below STARTED; with no
     * lifecycle the check is skipped. If the license check fails, every take-picture callback gets
     * onTakePictureCancelled.
     */
    override fun takePicture(acquireFocus: Boolean, isCapturedAutomatically: Boolean) {
        logger.logMethod()

        val isResumed = lifecycleOwner?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.STARTED)
        if (lifecycleOwner?.lifecycle != null && isResumed != null && !isResumed) {
            return
        }

        this.capturedAutomatically = isCapturedAutomatically
        if (!SapSingleton.getInstance().checkLicenseStatus(SdkFeature.NoSdkFeature)) {
            notifyTakePictureCancelled()
            return
        }

        // The capture is posted to the UI thread delayDelayAfterFocusCompleteMs after focus
        // completes.
        if (acquireFocus) {
            // For JPEG picture we wait until focus is done
            focusCenter(object : AutoFocusCallback {
                override fun onAutoFocusCompleted() {
                    logger.logMethod()
                    postDelayed({ takePictureInternal() }, delayAfterFocusCompleteMs)
                }
            })
        } else {
            // No need to wait the result of focusing
            takePictureInternal()
        }
    }

    override fun addPictureCallback(pictureCallback: BasePictureCallback) {
        logger.logMethod()
        // Callbacks are held in a set, so adding the same instance twice has no extra effect.
        pictureCallbacks.add(pictureCallback)
    }

    override fun removePictureCallback(pictureCallback: BasePictureCallback) {
        logger.logMethod()
        pictureCallbacks.remove(pictureCallback)
    }

    override fun setCameraOpenCallback(cameraOpenCallback: CameraOpenCallback) {
        this.cameraOpenCallback = cameraOpenCallback
    }

    /**
     * Each call creates a new wrapper, so adding the same callback twice registers two observers.
     * A lifecycle that is already started delivers ON_START to the new observer right away, so
     * onResume fires immediately.
     */
    override fun addCameraStateCallback(cameraStateCallback: CameraStateCallback) {
        logger.logMethod()

        val cameraStateCallbackWrapper = CameraStateCallbackWrapper(cameraStateCallback)

        lifecycleOwner?.lifecycle?.addObserver(cameraStateCallbackWrapper)

        stateCallbacks.add(cameraStateCallbackWrapper)
    }

    override fun setCaptureCallback(captureCallback: CaptureCallback?) {
        this.captureCallback = captureCallback
    }

    /**
     * Matching wrappers are collected first so the set is not modified while it is being iterated;
     * every wrapper of the callback is removed.
     */
    override fun removeCameraStateCallback(cameraStateCallback: CameraStateCallback) {
        logger.logMethod()

        val callbacks: MutableList<CameraStateCallbackWrapper> = ArrayList()
        for (cameraStateCallbackWrapper in stateCallbacks) {
            if (cameraStateCallbackWrapper.stateCallback === cameraStateCallback) {
                callbacks.add(cameraStateCallbackWrapper)
            }
        }

        for (cameraStateCallbackWrapper in callbacks) {
            lifecycleOwner?.lifecycle?.removeObserver(cameraStateCallbackWrapper)
            stateCallbacks.remove(cameraStateCallbackWrapper)
        }
    }

    override fun addTakePictureCallback(cameraTakePictureCallback: CameraTakePictureCallback) {
        logger.logMethod()
        takePictureCallbacks.add(cameraTakePictureCallback)
    }

    override fun removeTakePictureCallback(cameraTakePictureCallback: CameraTakePictureCallback) {
        logger.logMethod()
        takePictureCallbacks.remove(cameraTakePictureCallback)
    }

    override fun setAutoFocusOnTouch(autoFocusOnTouch: Boolean) {
        this.autoFocusOnTouch = autoFocusOnTouch
    }

    override fun autoFocus() {
        focusCenter(null)
    }

    /**
     * Cancelling the current metering action returns the camera to continuous autofocus.
     */
    override fun continuousFocus() {
        camera?.cameraControl?.cancelFocusAndMetering()
    }

    /**
     * Controls the torch, so the light stays on while enabled rather than firing only during
     * capture.
     */
    override fun useFlash(useFlash: Boolean) {
        camera?.cameraControl?.enableTorch(useFlash)
    }

    /**
     * The orientation request applies only when the context is an Activity; the lock flags are
     * read at the next bind.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    override fun lockToPortrait(lockPicture: Boolean) {
        (context as? Activity)?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT

        orientationLocked = true
        this.lockPictureOrientation = lockPicture
    }

    @SuppressLint("SourceLockedOrientationActivity")
    override fun lockToLandscape(lockPicture: Boolean) {
        (context as? Activity)?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE

        orientationLocked = true
        this.lockPictureOrientation = lockPicture
    }

    /**
     * Turns the sensor off at once, so capture and analysis keep the last rotation it set until
     * the display rotation changes.
     */
    override fun unlockOrientation() {
        orientationLocked = false
        lockPictureOrientation = false

        (context as? Activity)?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED

        orientationHandler.disable()
    }

    override fun usePinchToZoom(usePinchToZoom: Boolean) {
        pinchToZoomEnabled.set(usePinchToZoom)
        updatePinchDetector()
    }

    /**
     * Creates or removes ScaleDetector form view according to the value of pinchToZoomEnabled. Lazy creation.
     */
    private fun updatePinchDetector() {
        if (!pinchToZoomEnabled.get()) {
            scaleDetector = null
        } else {
            if (scaleDetector == null) {
                scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    override fun onScale(detector: ScaleGestureDetector): Boolean {
                        // Don't zoom when lower than minimum zoom factor or greater than maximum zoom factor.
                        val camera = camera ?: return true
                        
                        val primaryZoom = camera.cameraInfo.zoomState.value?.zoomRatio ?: 1f
                        val scale = scaleDetector?.scaleFactor ?: return true

                        val currentZoom: Float = camera.cameraInfo.zoomState.value?.linearZoom ?: 0f
                        if (currentZoom <= zoomRange.minZoomFactor && scale < 1 ||
                                    (currentZoom >= zoomRange.maxZoomFactor && scale > 1)
                        ) {
                            return true
                        }

                        if (scale != 1f) {
                            camera.cameraControl.setZoomRatio(primaryZoom * scale)
                            // take into account min/max zoom thresholds
                            val currentLinearZoom = camera.cameraInfo.zoomState.value?.linearZoom ?: 0f
                            if (currentLinearZoom < zoomRange.minZoomFactor) {
                                camera.cameraControl.setLinearZoom(zoomRange.minZoomFactor)
                            } else if (currentLinearZoom > zoomRange.maxZoomFactor) {
                                camera.cameraControl.setLinearZoom(zoomRange.maxZoomFactor)
                            }
                        }
                        return true
                    }
                })
            }
        }
    }

    override fun isFlashEnabled(): Boolean {
        return camera?.cameraInfo?.torchState?.value == TorchState.ON
    }

    /**
     * Does nothing until the provider is ready, and nothing when the current preview is still
     * bound; otherwise it runs a full rebind.
     */
    override fun startPreview() {

        if (::cameraProvider.isInitialized) {
            if (preview != null) {
                if (cameraProvider.isBound(preview!!)) {
                    return
                }
            }
            bindUseCases()
        }
    }

    override fun stopPreview() {
        if (::cameraProvider.isInitialized) {
            unbindUseCases()
        }
    }

    /**
     * Forces a full rebind, which picks up changed sizes, lens, focus lock and orientation
     * settings.
     */
    override fun restartPreview() {
        stopPreview()
        startPreview()
    }

    override fun lockMinFocusDistance(lock: Boolean) {
        minFocusDistanceLocked.set(lock)
    }

    @Throws(IllegalArgumentException::class)
    override fun setOpticalZoomLevel(zoomLevel: Float) {
        if (zoomLevel in 0f..1f) {
            linearZoom = zoomLevel
            camera?.cameraControl?.setLinearZoom(zoomLevel)
        } else {
            throw CameraConfigurationException("Invalid zoom level value ($zoomLevel)!")
        }
    }

    /**
     * Rejects bounds outside 0..1 or a minimum above the maximum, then moves the current linear
     * zoom into the range, e.g. with a range of 0.2..0.6 a current zoom of 0.8 becomes 0.6.
     */
    override fun setOpticalZoomRange(zoomRange: ZoomRange) {
        if (zoomRange.minZoomFactor !in 0f..1f ||
            zoomRange.maxZoomFactor !in 0f..1f ||
            zoomRange.minZoomFactor > zoomRange.maxZoomFactor
        ) {
            throw CameraConfigurationException("Invalid zoom range value!")
        }

        this.zoomRange = zoomRange

        camera?.let { camera ->
            val currentZoom = camera.cameraInfo.zoomState.value?.linearZoom ?: 0f
            if (currentZoom < zoomRange.minZoomFactor) {
                setOpticalZoomLevel(zoomRange.minZoomFactor)
            } else if (currentZoom > zoomRange.maxZoomFactor) {
                setOpticalZoomLevel(zoomRange.maxZoomFactor)
            }
        }
    }

    /**
     * Stores the raw ratio for later binds and applies it clamped to the camera's range; without a
     * zoom state both limits default to 1, so a ratio of 1 is set.
     */
    override fun setPhysicalZoom(zoom: Float) {
        physicalZoom = zoom

        camera?.let { camera ->
            val maxZoom = camera.cameraInfo.zoomState.value?.maxZoomRatio ?: 1f
            val minZoom = camera.cameraInfo.zoomState.value?.minZoomRatio ?: 1f
            if (zoom <= minZoom) {
                camera.cameraControl.setZoomRatio(minZoom)
            } else if (zoom >= maxZoom) {
                camera.cameraControl.setZoomRatio(maxZoom)
            } else {
                camera.cameraControl.setZoomRatio(zoom)
            }
        }
    }

    /**
     * Lens and supported sizes change now, but the bound camera changes only on the next bind.
     */
    override fun setCameraModule(cameraModule: CameraModule) {
        this.cameraModule = cameraModule
        lensFacing = if (cameraModule == CameraModule.BACK) LENS_FACING_BACK else LENS_FACING_FRONT
        updateCameraSizes()
    }

    override fun setForceMaxSnappingSize(enabled: Boolean) {
        forceMaxSnappingSize = enabled
    }

    /**
     * Turns ON_START and ON_STOP into onResume and onPause, and unregisters itself from the
     * lifecycle on ON_DESTROY while staying in stateCallbacks.
     */
    inner class CameraStateCallbackWrapper(
        val stateCallback: CameraStateCallback
    ) : LifecycleObserver {

        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        fun onStart(lifecycleOwner: LifecycleOwner) {
            stateCallback.onResume()
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
        fun onStop(lifecycleOwner: LifecycleOwner) {
            stateCallback.onPause()
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        fun onDestroy(lifecycleOwner: LifecycleOwner) {
            lifecycleOwner.lifecycle.removeObserver(this)
        }
    }

    /**
     * Allows one frame in flight: pendingFrames is incremented when a frame is accepted and
     * decremented when processFrame ends, and frames arriving in between are dropped.
     */
    inner class FrameAnalyzer : ImageAnalysis.Analyzer {
        val frameHandlers = mutableSetOf<FrameHandler>()
        val pendingFrames = AtomicInteger(0)

        @Suppress("UNCHECKED_CAST")
        fun <T: FrameHandler?> findHandler(clazz: Class<T>): T? {
            frameHandlers.forEach {
                if (it::class.java == clazz) {
                    return it as T
                }
            }
            return null
        }

        fun addHandler(frameHandler: FrameHandler) {
            synchronized(frameHandlers) {
                frameHandlers.add(frameHandler)
            }
        }

        fun removeHandler(frameHandler: FrameHandler) {
            synchronized(frameHandlers) {
                frameHandlers.remove(frameHandler)
            }
        }

        /**
         * Runs on frameExecutor. Frames at 0 or 180 degrees are treated as landscape and the rest
         * as portrait, so 1280x720 at 90 degrees is handled as 720x1280. The finder rect is
         * computed in that rotated space, while the handlers still get the raw width, height and
         * orientation. Handlers are tried in order until one returns true.
         */
        private fun processFrame(
            imageOrientation: Int,
            imageWidth: Int,
            imageHeight: Int,
            galleroCameraXView: GalleroCameraXView,
            frameAnalyzer: FrameAnalyzer,
            finalFrame: ByteArray
        ) {
            val finderRectNormalized: RectF?

            val previewRect: RectF

            var finderRect: Rect? = null

            val displayedImageWidth: Int
            val displayedImageHeight: Int

            if (imageOrientation == 0 || imageOrientation == 180) {
                displayedImageWidth = max(imageWidth, imageHeight)
                displayedImageHeight = min(imageWidth, imageHeight)
            } else {
                displayedImageWidth = min(imageWidth, imageHeight)
                displayedImageHeight = max(imageWidth, imageHeight)
            }

            // Normalized view finder rectangle.
            // The values are in range 0..1 with respect to the preview view width and height.
            finderRectNormalized = galleroCameraXView
                .computeFinderRect(displayedImageWidth, displayedImageHeight, previewMode)
            
            // Normalized preview rectangle.
            // The values are in range 0..1 with respect to the preview view width and height.
            previewRect = galleroCameraXView.computePreviewRect(displayedImageWidth, displayedImageHeight, previewMode)

            // Finder view finder rectangle in absolute coordinates of the camera frame.
            if (finderRectNormalized != null) {
                // Scales the normalized finder into frame pixels: for a 720x1280 frame, (0.196,
                // 0.342, 0.804, 0.598) gives (141, 437, 578, 765).
                finderRect = Rect(
                    (displayedImageWidth * finderRectNormalized.left).toInt(),
                    (displayedImageHeight * finderRectNormalized.top).toInt(),
                    (displayedImageWidth * finderRectNormalized.right).toInt(),
                    (displayedImageHeight * finderRectNormalized.bottom).toInt()
                )

                // Check if the finder rectangle is completely inside the camera frame
                val outOfBounds =
                    finderRect.left < 0 || finderRect.left > displayedImageWidth ||
                        finderRect.top < 0 || finderRect.top > displayedImageHeight ||
                        finderRect.right < 0 || finderRect.right > displayedImageWidth ||
                        finderRect.bottom < 0 || finderRect.bottom > displayedImageHeight

                // A frame whose finder does not fit is dropped before any handler sees it, but
                // pendingFrames is still released.
                if (outOfBounds || finderRect.width() <= 0 || finderRect.height() <= 0) {
                    logger.e(
                        "Camera",
                        "Finder overlay layout does not fit to the Camera preview frame."
                    )
                    
                    frameAnalyzer.pendingFrames.decrementAndGet()
                    return
                }
                finderPoints = listOf(
                    PointF(finderRectNormalized.left, finderRectNormalized.top),
                    PointF(finderRectNormalized.right, finderRectNormalized.top),
                    PointF(finderRectNormalized.right, finderRectNormalized.bottom),
                    PointF(finderRectNormalized.left, finderRectNormalized.bottom)
                )
            } else {
                finderPoints = emptyList()
            }

                var handled = false
                // The handler list is copied under the lock, so handlers can be added or removed
                // while a frame is being processed.
                synchronized(frameAnalyzer.frameHandlers) { frameAnalyzer.frameHandlers.toList() }.forEach { handler ->
                        if (!handled) {
                            handled =
                                handler.handleFrame(
                                    FrameHandler.Frame(
                                        finalFrame,
                                        imageWidth,
                                        imageHeight,
                                        imageOrientation,
                                        finderRect,
                                        previewRect,
                                        innerThreshold,
                                        outerThreshold
                                    )
                                )
                        }
                }
                
                // Releases the slot so analyze accepts the next frame.
                frameAnalyzer.pendingFrames.decrementAndGet()
        }

        /**
         * Runs on analysisExecutor. The image is copied into NV21 bytes and closed before
         * processing, so CameraX can deliver more frames while the copy is analysed. Only
         * FRONT_MIRRORED mirrors the analysis frame.
         */
        @SuppressLint("RestrictedApi")
        override fun analyze(image: ImageProxy) {
            // Frames are dropped while one is in flight or when there is no handler.
            if (isBusy() || frameHandlers.isEmpty()) {
                image.close()
                return
            }
            pendingFrames.incrementAndGet()

            val imageOrientation = image.imageInfo.rotationDegrees
            val imageWidth = image.width
            val imageHeight = image.height
            var finalFrame = PreviewImageUtil.convertYUV420toNV21(image)

            image.close()

            if (cameraModule == CameraModule.FRONT_MIRRORED) {
                finalFrame = mirrorFrame(finalFrame, imageWidth, imageHeight, imageOrientation)
            }

            if (frameExecutor.isShutdown) return

            frameExecutor.execute { processFrame(imageOrientation, imageWidth, imageHeight, this@GalleroCameraXView, this, finalFrame) }


        }

        /**
         * True while a frame is being processed on frameExecutor.
         */
        fun isBusy(): Boolean {
            return pendingFrames.get() >= 1
        }

        /**
         * The frame is in sensor orientation, so it is flipped horizontally at 0 or 180 degrees
         * and vertically at 90 or 270 degrees; both appear as a left-right mirror once the frame
         * is rotated for display. The result has the same size as the input, and both bitmaps are
         * recycled.
         */
        fun mirrorFrame(frame: ByteArray, frameWidth: Int, frameHeight: Int, imageOrientation: Int): ByteArray {
            val bitmap = PreviewImageUtil.convertNV21ToBitmap(frame, frameWidth, frameHeight, 0)
            val matrix = Matrix()
            if (imageOrientation == 0 || imageOrientation == 180) {
                matrix.preScale(-1f, 1f)
            } else {
                matrix.preScale(1f, -1f)
            }
            val mirroredBitmap = Bitmap.createBitmap(bitmap, 0, 0, frameWidth, frameHeight, matrix, true)
            val bytes = CameraImageUtils.bitmapToNv21(mirroredBitmap, frameWidth, frameHeight)
            bitmap.recycle()
            mirroredBitmap.recycle()
            return bytes
        }
    }

    /**
     * Steers capture and analysis rotation from the device sensor while the screen orientation is
     * locked; the preview is not changed.
     */
    inner class OrientationHandler(
        context: Context?
    ) : OrientationEventListener(context, SensorManager.SENSOR_DELAY_FASTEST) {
        var lastRotation = -1
        private var enabled = false

        init {
            disable()
        }

        override fun onOrientationChanged(orientation: Int) {
            // Readings are ignored until a camera is bound and while the sensor gives no usable
            // angle.
            if (camera == null || !canDetectOrientation() || orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
                return
            }
            val rotation = mapRotation(orientation)
            if (rotation != lastRotation) {
                // Device angles turn the opposite way to Surface rotations, so 90 degrees maps to
                // ROTATION_270 and 270 to ROTATION_90.
                val targetRotation: Int = when (rotation) {
                    90 -> Surface.ROTATION_270
                    180 -> Surface.ROTATION_180
                    270 -> Surface.ROTATION_90
                    0 -> Surface.ROTATION_0
                    else -> Surface.ROTATION_0
                }
                logger.d(TAG, "Rotation changed: $targetRotation")
                imageCapture?.targetRotation = targetRotation
                imageAnalysis?.targetRotation = targetRotation
                lastRotation = rotation
            }
        }

        /**
         * enabled mirrors the listener state, which OrientationEventListener does not expose.
         */
        override fun enable() {
            enabled = true
            super.enable()
        }

        override fun disable() {
            enabled = false
            super.disable()
        }

        fun isEnabled(): Boolean {
            return enabled
        }

        /**
         * Makes the next reading apply even if it maps to the previous rotation.
         */
        fun reset() {
            lastRotation = -1
        }

        /**
         * Returns the first step within 45 degrees: 44 maps to 0, 46 to 90 and 314 to 270, while
         * 315 and above, like 350, match no step and fall back to 0.
         */
        private fun mapRotation(rotation: Int): Int {
            for (rotationStep in ROTATION_STEPS) {
                if (abs(rotation - rotationStep) < 45) {
                    return rotationStep
                }
            }
            return 0
        }
    }

    private fun notifyTakePictureCancelled() {
        for (takePictureCallback in takePictureCallbacks) {
            takePictureCallback.onTakePictureCancelled()
        }
    }

    /**
     * Does nothing without an ImageCapture or with a shut-down executor. On success the flash
     * animation and onImageCaptured run on the UI thread while JPEGImageSaver runs on
     * cameraExecutor; saved images go to every picture callback with the current finder corners
     * and capture flag. Capture or save errors are logged and reported as cancelled.
     */
    @SuppressLint("UnsafeOptInUsageError")
    private fun takePictureInternal() {
        imageCapture?.let { captureUseCase ->
            if (cameraExecutor.isShutdown) return

            captureUseCase.takePicture(
                cameraExecutor,
                object : ImageCapture.OnImageCapturedCallback() {
                    override fun onCaptureSuccess(image: ImageProxy) {
                        if (cameraExecutor.isShutdown) return
                        post {
                            flashView.playSelf()
                            captureCallback?.onImageCaptured()
                        }

                        val savingCallback = object : JPEGImageSaver.OnImageProcessedCallback {
                            override fun onImageSaved(jpegImage: ByteArray, imageOrientation: Int) {
                                for (callback in pictureCallbacks) {
                                    callback.onPictureTakenInternal(
                                            jpegImage,
                                            imageOrientation,
                                            finderPoints,
                                            capturedAutomatically
                                        )
                                }
                            }

                            override fun onError(saveError: JPEGImageSaver.SaveError?, message: String?, cause: Throwable?) {
                                logger.e(TAG, "Photo capture failed: $message")
                                logger.logException(cause)
                                notifyTakePictureCancelled()
                            }
                        }

                        cameraExecutor.execute(
                            JPEGImageSaver(
                                image,
                                cameraExecutor,
                                savingCallback,
                            )
                        )
                    }

                    override fun onError(exception: ImageCaptureException) {
                        logger.e(TAG, "Photo capture failed: ${exception.message}")
                        logger.logException(exception)
                        notifyTakePictureCancelled()
                    }

                })
        }
    }

    /**
     * Uses the first camera id whose facing matches lensFacing; SurfaceHolder output sizes serve
     * preview and analysis, ImageReader sizes serve capture. When no camera matches, the previous
     * arrays are kept.
     */
    private fun updateCameraSizes() {
        cameraManager.cameraIdList.firstOrNull { matchesLensFacing(it) }?.let { id ->
            cameraManager.getCameraCharacteristics(id).let { characteristics ->
                val configMap = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                supportedPreviewSizes = configMap?.getOutputSizes(SurfaceHolder::class.java) ?: arrayOf()
                supportedPictureSizes = configMap?.getOutputSizes(ImageReader::class.java) ?: arrayOf()
            }
        }
    }

    /**
     * False when the camera reports no facing.
     */
    private fun matchesLensFacing(id: String): Boolean {
        val characteristics = cameraManager.getCameraCharacteristics(id)
        return characteristics.get(CameraCharacteristics.LENS_FACING)?.let { facing ->
            facing == lensFacing
        } ?: false
    }

    /**
     * Sets both preview and analysis sizes; like the other size setters it takes effect at the
     * next bind.
     */
    fun setCameraFrameSize(frameSize: Size) {
        previewFrameSize = frameSize
        analyzerFrameSize = frameSize
    }

    fun setPreviewFrameSize(frameSize: Size) {
        previewFrameSize = frameSize
    }

    fun setAnalyzerFrameSize(frameSize: Size) {
        analyzerFrameSize = frameSize
    }

    fun setPictureSize(pictureSize: Size) {
        this.pictureSize = pictureSize
    }

    private var previewFrameSize: Size? = null
    private var analyzerFrameSize: Size? = null
    private var pictureSize: Size? = null
    /**
     * An explicitly set owner wins; otherwise the context is used when it is a LifecycleOwner, and
     * null otherwise.
     */
    var lifecycleOwner: LifecycleOwner? = null
        get() = field ?: (context as? LifecycleOwner)

    /**
     * The rect is drawn over the children and stays in place while hidden, with only its alpha at
     * 0.
     */
    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        focusRect?.let { canvas.drawRect(it, paint) }
    }

    override fun setShutterSound(value: Boolean) {
    }

    /**
     * The UI zoom level is treated as a zoom ratio and clamped by setPhysicalZoom.
     */
    override fun setUiZoomLevel(zoomLevel: Float) {
        this.setPhysicalZoom(zoomLevel)
    }

    /**
     * Function object used as the lazy initializer of displayManagerLazy.
     */
    class DisplayManagerProvider(val context: Context) : () -> DisplayManager {
        override fun invoke(): DisplayManager  {
            return context.getSystemService(Context.DISPLAY_SERVICE)  as DisplayManager
        }
    }
}
