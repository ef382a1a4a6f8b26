/*
 * Extends the CWAC camera view with tap-to-focus and its drawn indicator, timed switching to
 * continuous focus, pinch and programmatic zoom, finder-overlay geometry, and delivery of preview
 * frames to registered frame handlers. Camera callbacks such as onCameraOpen and onAutoFocus are
 * re-posted to the UI thread, where autoFocusInProgress, the timeout runnable on focusHandler and
 * the focus paint are read and changed. startPreviewSync runs only while resumed: it resets focus
 * state, writes picture, focus-area and zoom settings in one parameters object, sizes the preview
 * buffers through FrameDispatcher and posts finder and polygon layout. Each preview frame then
 * passes through FrameDispatcher's single-thread executor, which derives orientation, finder
 * rectangle and visible area, offers the frame to each handler until one claims it, and returns a
 * buffer to the camera. onResume/onPause gate preview start and stop, and attach/detach shut down
 * and rebuild the frame executor.
 */
package io.gallero.sdk.camera

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.hardware.Camera
import android.os.Build
import android.os.Handler
import android.util.Log
import android.util.Size
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.annotation.IdRes
import androidx.annotation.RequiresApi
import androidx.core.content.ContextCompat
import androidx.core.view.children
import com.commonsware.cwac.camera.PictureTransaction
import io.gallero.sdk.base.R
import io.gallero.sdk.exceptions.camera.CameraParametersException
import io.gallero.sdk.ui.BasePolygonView
import io.gallero.sdk.ui.camera.FinderOverlayView
import io.gallero.sdk.ui.camera.util.CameraImageUtils
import io.gallero.sdk.ui.camera.util.PreviewImageUtil
import io.gallero.sdk.ui.camera.util.ScaleTypeTransform
import io.gallero.sdk.util.log.LoggerProvider
import io.gallero.sdk.util.snap.Utils
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Every cast of cameraHost to CameraHost assumes the host is that type; preview mode, camera
 * module, finder polygon and picture callbacks are all read through it.
 */
class CameraView(context: Context) : com.commonsware.cwac.camera.CameraView(context) {

    companion object {
        /**
         * If onAutoFocus has not removed continuousFocusRunnable within this time, the runnable
         * fires and switches the camera to continuous focus.
         */
        const val AUTOFOCUS_TIMEOUT_MS = 5000
        /**
         * After a successful focus, doAutoFocus skips new requests for this long and only reports
         * completion.
         */
        const val AUTOFOCUS_COOLDOWN_MS = 3000
        /**
         * Delay after each preview start before continuousFocusRunnable switches the camera to
         * continuous focus.
         */
        const val CONTINUOUS_FOCUS_DELAY_MS = 1_000

        /**
         * How long the green or red focus indicator stays visible before clearFocusIndicator hides
         * it.
         */
        const val FOCUS_RESET_DELAY_MS = 1_000

        /**
         * Used in three scales: pixels around a touch point (a 150 px square), Camera.Area units
         * for the default center area (-75..75), and 75/1000 of the view width in the focusPoints
         * branch of getAreas.
         */
        const val FOCUS_AREA_HALF_SIZE = 75
        /**
         * Weight of the single area placed in the focus and metering lists; Camera.Area accepts
         * weights from 1 to 1000.
         */
        const val FOCUS_AREA_WEIGHT = 1000
        /**
         * Camera.Area coordinates span -1000..1000 across the view; toFocusCoordinate maps
         * relative 0..1 positions into this range.
         */
        const val FOCUS_COORDINATE_MIN = -1000
        const val FOCUS_COORDINATE_MAX = 1000

        /**
         * Applied in configurePictureParameters only when the device lists it among its supported
         * scene modes.
         */
        const val SCENE_MODE_TEXT = "text"

        const val DEFAULT_CAMERA_FACING = Camera.CameraInfo.CAMERA_FACING_FRONT
    }

    /**
     * No-op default so the callback can be invoked without null checks; setAutofocusCallback maps
     * null back to it.
     */
    private var autofocusCallback: AutofocusCallback = AutofocusCallback.NULL

    /**
     * No-op default; setCameraOpenCallback maps null back to it.
     */
    private var cameraOpenCallback: CameraOpenCallback = CameraOpenCallback.NULL


    private val logger = LoggerProvider.getLogger()

    /**
     * Set while an autofocus request is pending; further autofocus calls are rejected until its callback runs.
     */
    private var autoFocusInProgress: Boolean = false

    /**
     * @see onResume
     * @see onPause
     */
    private var resumed: Boolean = false


    private var cameraStarted = false

    /**
     * Id of the finder view searched for in the grandparent layout; while it is NO_ID no finder
     * geometry is computed and frames carry a null finder rectangle.
     */
    private var finderViewId: Int = View.NO_ID


    /**
     * Both thresholds are read once from resources and only copied into every FrameHandler.Frame.
     */
    private val innerThreshold: Int = context.resources.getDimensionPixelSize(R.dimen.default_finder_inner_threshold)
    private val outerThreshold: Int = context.resources.getDimensionPixelSize(R.dimen.default_finder_outer_threshold)

    /**
     * Assigned in onCameraOpen; the zoom and shutter-sound paths do nothing while it is null.
     */
    private var camera: Camera? = null

    /**
     * Stores the camera after the superclass handles the open, then posts the notification so the
     * open callback runs on the UI thread.
     */
    override fun onCameraOpen(camera: Camera) {
        logger.logMethod()

        super.onCameraOpen(camera)
        this.camera = camera
        this.post {
            notifyCameraOpened()
        }
    }

    private fun notifyCameraOpened() {
        cameraOpenCallback.onCameraOpened()
    }

    /**
     * Called before autofocus of the Camera object is called.
     */
    override fun autoFocus() {
        logger.logMethod()

        // Posting makes the availability check and the flag update run on the UI thread, the same
        // thread that handles the focus result.
        post {
            doAutoFocus()
        }
    }

    /**
     * Runs the autofocus request unless it is still cooling down after a successful focus.
     */
    private fun doAutoFocus() {
        // Cooldown example: a success at t=10000 ms followed by a request at t=12000 ms gives 2000
        // < 3000, so no focus runs and only the callback fires; a failed focus stores 0, so the
        // next request always passes this check.
        if (System.currentTimeMillis() - lastFocusSuccessTime >= AUTOFOCUS_COOLDOWN_MS &&
            isAutoFocusAvailable()) {
            // Re-arms the timeout: if no result clears it within AUTOFOCUS_TIMEOUT_MS,
            // continuousFocus cancels this request and changes focus mode.
            focusHandler.removeCallbacks(continuousFocusRunnable)
            focusHandler.postDelayed(continuousFocusRunnable, AUTOFOCUS_TIMEOUT_MS.toLong())
            // Set before touching parameters so touch events arriving meanwhile see
            // isAutoFocusAvailable as false.
            autoFocusInProgress = true
            try {
                val parameters = cameraParameters
                // Focus mode and focus/metering areas have to be in the camera parameters before
                // super.autoFocus starts the focus run.
                Utils.enableAutoFocus(parameters)
                applyFocusAreas(parameters)
                setCameraParameters(parameters)
                super.autoFocus()
            } catch (e: RuntimeException) {
                logger.logException(e)
            }
        } else {
            // Completion is reported even when nothing ran, so a caller waiting on the callback
            // always hears back.
            autofocusCallback.onAutoFocusCompleted()
        }
    }

    private fun showFailedFocus() {
        showFocusResult(false)
    }

    /**
     * Clears the pending flag and timeout, then posts a failed result: a white indicator turns
     * red, an already coloured one is hidden.
     */
    override fun cancelAutoFocus() {
        logger.logMethod()

        super.cancelAutoFocus()
        autoFocusInProgress = false
        focusHandler.removeCallbacks(continuousFocusRunnable)
        post { showFailedFocus() }
    }

    override fun isAutoFocusAvailable(): Boolean {
        logger.logMethod()

        // Besides the superclass check, a pending request makes focus unavailable, which blocks
        // both tap-to-focus and doAutoFocus.
        return super.isAutoFocusAvailable() && !autoFocusInProgress
    }

    /**
     * Read each time preview starts and each time a frame is processed, so a change applies from
     * the next frame.
     */
    fun setFinderViewId(@IdRes finderViewId: Int) {
        this.finderViewId = finderViewId
    }

    fun setAutofocusCallback(autofocusCallback: AutofocusCallback?) {
        logger.logMethod()
        this.autofocusCallback = autofocusCallback ?: AutofocusCallback.NULL
    }

    fun setCameraOpenCallback(cameraOpenCallback: CameraOpenCallback?) {
        logger.logMethod()
        this.cameraOpenCallback = cameraOpenCallback ?: CameraOpenCallback.NULL
    }

    override fun onAutoFocus(success: Boolean, camera: Camera) {
        logger.logMethod()

        // Moved onto the UI thread so the flag and paint are changed only there.
        this.post { handleAutoFocusResult(success, camera) }
    }

    private fun handleAutoFocusResult(success: Boolean, camera: Camera) {
        // The result is shown and passed on only if this view still has a request pending; a late
        // result after cancelAutoFocus only updates the cooldown and the callback.
        if (autoFocusInProgress) {
            showFocusResult(success)
            focusHandler.removeCallbacks(continuousFocusRunnable)
            autoFocusInProgress = false
            super.onAutoFocus(success, camera)
        }
        // A success starts the cooldown; a failure stores 0 so the next request is never skipped.
        lastFocusSuccessTime = if (success) {
            System.currentTimeMillis()
        } else {
            0
        }
        // Fires for every result, including ones ignored by the check above.
        autofocusCallback.onAutoFocusCompleted()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // With pinch enabled, any multi-finger event cancels focus and goes to the scale detector,
        // and is consumed.
        if (pinchToZoomEnabled.get() && event.pointerCount > 1) {
            cancelAutoFocus()
            scaleDetector?.onTouchEvent(event)
            return true
        } else if (event.action == MotionEvent.ACTION_DOWN && isAutoFocusAvailable() &&
            autoFocusOnTouch && event.pointerCount == 1) {
          focusAtTouch(event)
          return true
        }

        return super.onTouchEvent(event)
    }

    override fun onResume() {
        logger.logMethod()

        super.onResume()
        // The flag gates startPreview, startPreviewSync and stopPreview.
        resumed = true
    }

    override fun onPause() {
        logger.logMethod()

        // Removed before the superclass pauses so the continuous-focus switch cannot fire against
        // a paused camera.
        focusHandler.removeCallbacks(continuousFocusRunnable)
        super.onPause()
        resumed = false
        // Detaches the dispatcher so no further frames are delivered until setFrameSize attaches
        // it again.
        frameDispatcher.clearPreviewCallback()
    }

    override fun startPreview() {
        logger.logMethod()

        // mimic the behavior of stopPreview:
        // Cause the "preview" to start only when resumed and we have opened the camera already.
        if (resumed && cameraParameters != null) {
            super.startPreview()
        }
    }

    /**
     * Hides only a coloured (green/red) indicator; a white one belongs to a newer touch whose
     * focus is still pending and stays visible.
     */
    private fun clearFocusIndicator() {
        if (focusPaint.color != Color.WHITE) {
            focusPaint.alpha = 0
            invalidate()
        }
    }

    /**
     * @see com.commonsware.cwac.camera.CameraView.startPreviewSync
     */
    override fun startPreviewSync() {
        logger.logMethod()

        // mimic the behavior of stopPreview:
        // Cause the "preview" to start only when resumed.
        if (resumed) {
            // Drops focus state from the previous session, so getAreas falls back to the center
            // area until the next touch.
            focusPoints = emptyList()
            focusRect = null
            autoFocusInProgress = false

            cameraParameters?.let { parameters ->
                try {
                    // Picture settings, focus areas and both zoom modes are written into one
                    // parameters object and applied together by setCameraParametersSync.
                    configurePictureParameters(parameters)

                    applyFocusAreas(parameters)
                    // Each zoom step does nothing while its value is still -1f, the initial value.
                    applyOpticalZoom(parameters)
                    applyAbsoluteZoom(parameters)

                    setCameraParametersSync(parameters)

                    // The FRONT module is mirrored on screen through the texture transform;
                    // FRONT_MIRRORED frames are flipped in FrameDispatcher instead.
                    if ((cameraHost as CameraHost).cameraModule == CameraModule.FRONT) {
                        setupMirroredTexture()
                    }

                    // Buffers are sized here on the calling thread, while finder and polygon
                    // layout are posted because they change views.
                    previewSize?.let { size ->
                        frameDispatcher.setFrameSize(size.width, size.height)
                        post {
                            applyPreviewSize(size)
                        }
                    }
                } catch (e: CameraParametersException) {
                    logger.logException(e)
                }

                super.startPreviewSync()
            }

            // Scheduled on every resumed start, even when no parameters were available.
            scheduleContinuousFocus()
        }
    }

    /**
     * Synchronized on the view instance.
     */
    @Synchronized
    override fun takePicture(xact: PictureTransaction) {
        logger.logMethod()
        super.takePicture(xact)
    }

    override fun stopPreview() {
        logger.logMethod()

        // Stopping is gated on resumed, like starting.
        if (resumed) {
            super.stopPreview()
        }
    }

    override fun onDetachedFromWindow() {
        logger.logMethod()

        // The executor is shut down after the superclass detaches; onAttachedToWindow builds a new
        // one.
        super.onDetachedFromWindow()
        // No frames are dispatched after this until the view is attached again.
        frameDispatcher.shutdownExecutor()
    }

    private fun applyPreviewSize(size: Camera.Size) {
        updateFinderParameters(size)
        updateFinderView(Size(size.width, size.height))
    }

    private fun scheduleContinuousFocus() {
        focusHandler.postDelayed(continuousFocusRunnable, CONTINUOUS_FOCUS_DELAY_MS.toLong())
    }

    private fun setupMirroredTexture() {
        // Only a TextureView accepts a transform matrix; other preview widgets are left
        // unmirrored.
        if (previewStrategy.widget != null && previewStrategy.widget is TextureView) {
            mirrorTextureView(parent as View, previewStrategy.widget as TextureView)
        }
    }

    /**
     * Example at display orientation 90 with a 1280x720 preview in a 1080x2000 container:
     * previewHeight=720, previewWidth=1280, heightScale=1.5625, widthScale=1.5; in FILL_IN the
     * translation is 720*1.5625=1125, otherwise 1080. The -1 x-scale flips around x=0 and the
     * translation shifts the image back into view.
     */
    private fun mirrorTextureView(containerView: View, textureView: TextureView) {
        val previewHeight: Int
        val previewWidth: Int
        // At 90 or 270 degrees the shorter preview side is horizontal on screen, so previewHeight
        // holds the on-screen width.
        if (displayOrientation != 0 && displayOrientation != 180) {
            previewHeight = min(previewSize.width, previewSize.height)
            previewWidth = max(previewSize.width, previewSize.height)
        } else {
            previewHeight = max(previewSize.width, previewSize.height)
            previewWidth = min(previewSize.width, previewSize.height)
        }
        val containerWidth = containerView.measuredWidth
        val heightScale = containerView.measuredHeight.toDouble() / previewWidth
        val widthScale = containerWidth / previewHeight.toDouble()
        val translation = if (shouldScalePreview(heightScale, widthScale)) {
            (previewHeight * heightScale).toFloat()
        } else {
            containerWidth.toFloat()
        }
        val matrix = Matrix()
        matrix.setScale(-1f, 1f)
        matrix.postTranslate(translation, 0f)
        textureView.setTransform(matrix)
    }

    /**
     * True when the height factor is the one actually applied (the larger in FILL_IN, the smaller
     * in FIT_IN); then the displayed width is the scaled preview rather than the container width.
     */
    private fun shouldScalePreview(heightScale: Double, widthScale: Double): Boolean {
        val host = cameraHost as CameraHost
        return host.previewMode == CameraPreviewMode.FILL_IN && heightScale > widthScale ||
                host.previewMode == CameraPreviewMode.FIT_IN && heightScale < widthScale
    }

    /**
     * The level is a fraction of maxZoom, truncated: 0.5 with maxZoom 30 gives step 15.
     */
    private fun applyOpticalZoom(parameters: Camera.Parameters) {
        if (opticalZoomLevel == -1f)
            return

        val camera = camera ?: return
        val currentZoom: Int = parameters.zoom
        val zoomTo = (parameters.maxZoom * opticalZoomLevel).toInt()
        setZoomIfChanged(zoomTo, currentZoom, parameters, camera)
    }

    /**
     * zoomRatios are in hundredths (100 is 1x); the bounds are divided to whole factors with
     * integer division, so a top ratio of 350 gives maxZoom 3.
     */
    private fun applyAbsoluteZoom(parameters: Camera.Parameters) {
        if (absoluteZoomValue == -1f) return
        val camera = camera ?: return

        try {
            val zoomRatios: MutableList<Int> = parameters.zoomRatios
            val currentZoom = zoomRatios[parameters.zoom]
            val maxZoom = zoomRatios[parameters.maxZoom] / 100
            val minZoom = zoomRatios[0] / 100

            val zoomTo = findZoomStep(minZoom, maxZoom, parameters, zoomRatios, absoluteZoomValue * 100)
            setZoomIfChanged(zoomTo, currentZoom, parameters, camera)
        } catch (e: RuntimeException) {
            logger.e("Camera", "getCameraParameters(). Could not work with camera parameters.")
        }
    }

    /**
     * Smooth zoom starts on the camera at once; otherwise the step is only written into parameters
     * and takes effect when the caller applies them, as startPreviewSync does.
     */
    private fun setZoomIfChanged(zoomTo: Int, currentZoom: Int?, parameters: Camera.Parameters, camera: Camera) {
        if (zoomTo != currentZoom && parameters.isZoomSupported) {
            if (parameters.isSmoothZoomSupported) {
                camera.startSmoothZoom(zoomTo)
            } else {
                parameters.zoom = zoomTo
            }
        }
    }

    /**
     * Returns the zoom step for the absolute zoom value: 0 below the minimum, the max step above the maximum,
     * else the step before the first ratio that exceeds [zoomAsRatio].
     */
    private fun findZoomStep(
        minZoom: Int,
        maxZoom: Int,
        parameters: Camera.Parameters,
        zoomRatios: List<Int>,
        zoomAsRatio: Float
    ): Int {
        // Example with ratios [100, 150, 200, 300, 400] and maxZoom index 4: a value of 2.5 gives
        // zoomAsRatio 250, the first larger ratio is 300 at index 3, so step 2 (ratio 200) is
        // returned; 0.8 gives 0 and 4.0 gives 4.
        val zoom = absoluteZoomValue
        return if (zoom <= minZoom) {
            0
        } else if (zoom >= maxZoom) {
            parameters.maxZoom
        } else {
            // Because zoom is below the truncated largest factor, at least the last ratio exceeds
            // zoomAsRatio in the callers' use, so indexOfFirst does not return -1 here.
            zoomRatios.indexOfFirst { it > zoomAsRatio } - 1
        }
    }

    private fun configurePictureParameters(parameters: Camera.Parameters) {
        // The host chooses the picture size; pictures are JPEG at the highest quality value, 100.
        val pictureSize = cameraHost.getPictureSize(null, parameters)
        parameters.setPictureSize(pictureSize.width, pictureSize.height)
        parameters.pictureFormat = ImageFormat.JPEG
        parameters.jpegQuality = 100

        val sceneModes = parameters.supportedSceneModes

        if (sceneModes != null && sceneModes.contains(SCENE_MODE_TEXT)) {
            parameters.sceneMode = SCENE_MODE_TEXT
        }
    }

    /**
     * The finder is searched in the grandparent, then its parent; the method returns without
     * effect if it is absent or not an IFinderView. At 90 or 270 degrees the sizes are swapped, so
     * a 1280x720 preview is reported as 720x1280.
     */
    private fun updateFinderParameters(previewSize: Camera.Size) {
        if (parent != null && parent.parent != null) {
            if (finderViewId == View.NO_ID) return
            val container = parent.parent as? ViewGroup ?: return
            val finderView = container.findViewById<View>(finderViewId)
                ?: (container.parent as? ViewGroup ?: return).findViewById<View>(finderViewId)
                ?: return
            if (finderView !is IFinderView) return

            val orientation = displayOrientation
            val frameWidth: Int
            val frameHeight: Int
            if (orientation != 0 && orientation != 180) {
                frameWidth = min(previewSize.width, previewSize.height)
                frameHeight = max(previewSize.width, previewSize.height)
            } else {
                frameWidth = max(previewSize.width, previewSize.height)
                frameHeight = min(previewSize.width, previewSize.height)
            }
            val previewMode = (cameraHost as CameraHost).previewMode
            finderView.setCameraParameters(frameWidth, frameHeight, previewMode)
        }
    }

    private fun updateFinderView(previewSize: Size) {
        val group = parent?.parent as? ViewGroup
        if (group != null) {
            // Only the first BasePolygonView among the grandparent's children is laid out.
            val polygonView = group.children.firstOrNull { it is BasePolygonView } ?: return
            layoutPolygonView(this, polygonView, previewSize)
        }
    }

    /**
     * The scale pair is multiplied by the container size and the leftover is split into equal
     * margins: a 1080 px wide container with a width scale of 0.9 gives 972 px and 54 px margins
     * on each side.
     */
    private fun layoutPolygonView(container: View, polygonView: View, previewSize: Size) {
        val display = display ?: return
        val rotation = display.rotation
        var size = previewSize
        // On a naturally portrait device the buffer size is swapped when its orientation differs
        // from the container's, so the aspect ratio matches the screen.
        if (ScaleTypeTransform.isNaturalPortrait(context, rotation) && !hasSameOrientation(container, size)) {
            size = Size(size.height, size.width)
        }
        val scale = when ((cameraHost as CameraHost).previewMode) {
            CameraPreviewMode.FIT_IN -> ScaleTypeTransform.getFitScaleWithBufferAspectRatio(container, size)
            CameraPreviewMode.FILL_IN -> ScaleTypeTransform.getFillScaleWithBufferAspectRatio(container, size)
        }
        val containerWidth = container.measuredWidth.toFloat()
        val containerHeight = container.measuredHeight.toFloat()
        val scaledWidth = scale.first.toFloat() * containerWidth
        val scaledHeight = scale.second.toFloat() * containerHeight

        val params = polygonView.layoutParams as FrameLayout.LayoutParams
        val horizontalMargin = ((containerWidth - scaledWidth) / 2).toInt()
        params.leftMargin = horizontalMargin
        params.rightMargin = horizontalMargin
        val verticalMargin = ((containerHeight - scaledHeight) / 2).toInt()
        params.topMargin = verticalMargin
        params.bottomMargin = verticalMargin
        polygonView.layoutParams = params
    }

    /**
     * True when both are landscape (or square) or both are portrait.
     */
    private fun hasSameOrientation(container: View, previewSize: Size): Boolean {
        return container.measuredWidth >= container.measuredHeight && previewSize.width >= previewSize.height ||
                container.measuredWidth < container.measuredHeight && previewSize.width < previewSize.height
    }

    /**
     * Part of the preview frame that is visible in this view, in relative coordinates.
     */
    private fun computePreviewRect(previewWidth: Int, previewHeight: Int, previewMode: CameraPreviewMode): RectF {
        // In FIT_IN the whole frame is visible, so the full unit rectangle is returned.
        if (previewMode == CameraPreviewMode.FIT_IN) {
            return RectF(0f, 0f, 1f, 1f)
        }
        val viewWidth = measuredWidth
        val viewHeight = measuredHeight
        val heightScale = viewHeight / previewHeight.toDouble()
        val widthScale = viewWidth / previewWidth.toDouble()
        val scaledWidth: Int
        val scaledHeight: Int
        // Example in FILL_IN: view 1080x2160, preview 720x1280 gives heightScale 1.6875 > 1.5,
        // scaled size 1215x2160, offsetX 67, so left is 67/1215 ≈ 0.055 and right ≈ 0.945.
        if (heightScale > widthScale) {
            scaledWidth = (previewWidth * heightScale).toInt()
            scaledHeight = viewHeight
        } else {
            scaledHeight = (previewHeight * widthScale).toInt()
            scaledWidth = viewWidth
        }
        val offsetX = (scaledWidth - viewWidth) / 2
        val offsetY = (scaledHeight - viewHeight) / 2
        val top = (offsetY / scaledHeight.toFloat()).coerceIn(0f, 1f)
        val left = (offsetX / scaledWidth.toFloat()).coerceIn(0f, 1f)
        val bottom = ((scaledHeight - offsetY) / scaledHeight.toFloat()).coerceIn(0f, 1f)
        val right = ((scaledWidth - offsetX) / scaledWidth.toFloat()).coerceIn(0f, 1f)
        return RectF(left, top, right, bottom)
    }

    /**
     * Finder view bounds within the preview frame, in relative coordinates, or null without a visible finder view.
     */
    private fun computeFinderRect(previewWidth: Int, previewHeight: Int, previewMode: CameraPreviewMode): RectF? {
        if (parent != null && parent.parent != null) {
            // Unlike updateFinderParameters, only the grandparent is searched for the finder view
            // here.
            val group = parent.parent as? ViewGroup ?: return null
            if (finderViewId == View.NO_ID) return null
            val finderView = group.findViewById<View>(finderViewId)
            if (finderView != null && finderView.visibility == View.VISIBLE) {
                val groupWidth = group.measuredWidth
                val groupHeight = group.measuredHeight
                val drawingRect = Rect()
                finderView.getDrawingRect(drawingRect)
                // Converts the finder's drawing rectangle into the grandparent's coordinates so it
                // can be compared with the group size.
                group.offsetDescendantRectToMyCoords(finderView, drawingRect)

                var paddingLeft = finderView.paddingLeft
                var paddingTop = finderView.paddingTop
                var paddingRight = finderView.paddingRight
                var paddingBottom = finderView.paddingBottom
                // A FinderOverlayView supplies its own overlay paddings instead of the view
                // paddings.
                if (finderView is FinderOverlayView) {
                    paddingLeft = finderView.overlayLeftPadding
                    paddingRight = finderView.overlayRightPadding
                    paddingTop = finderView.overlayTopPadding
                    paddingBottom = finderView.overlayBottomPadding
                }
                val finderRect = Rect(
                    drawingRect.left + paddingLeft,
                    drawingRect.top + paddingTop,
                    drawingRect.right - paddingRight,
                    drawingRect.bottom - paddingBottom
                )

                val heightScale = groupHeight / previewHeight.toDouble()
                val widthScale = groupWidth / previewWidth.toDouble()
                val scaledWidth: Int
                val scaledHeight: Int
                // FILL_IN scales by the larger factor and FIT_IN by the smaller, matching how the
                // preview is drawn.
                val scaleByWidth = if (previewMode == CameraPreviewMode.FILL_IN) {
                    !(heightScale > widthScale)
                } else {
                    heightScale > widthScale
                }
                if (scaleByWidth) {
                    scaledHeight = (previewHeight * widthScale).toInt()
                    scaledWidth = groupWidth
                } else {
                    scaledWidth = (previewWidth * heightScale).toInt()
                    scaledHeight = groupHeight
                }
                // Offsets are positive when the scaled preview overflows (cropped) and negative
                // when it is letterboxed, so adding them moves finder pixels into image
                // coordinates.
                val offsetX = (scaledWidth - groupWidth) / 2
                val offsetY = (scaledHeight - groupHeight) / 2
                // Example in FILL_IN with group 1080x2160 and preview 720x1280: scaled width 1215,
                // offsetX 67, so a finder left edge at 100 px becomes (67+100)/1215 ≈ 0.137.
                val top = ((offsetY + finderRect.top) / scaledHeight.toFloat()).coerceIn(0f, 1f)
                val left = ((offsetX + finderRect.left) / scaledWidth.toFloat()).coerceIn(0f, 1f)
                val bottom = ((offsetY + finderRect.bottom) / scaledHeight.toFloat()).coerceIn(0f, 1f)
                val right = ((offsetX + finderRect.right) / scaledWidth.toFloat()).coerceIn(0f, 1f)
                return RectF(left, top, right, bottom)
            }
            return null
        }
        return null
    }

    private fun applyFocusAreas(parameters: Camera.Parameters) {
        // Focus and metering get the same single area; a device reporting zero allowed areas keeps
        // its own setting.
        if (parameters.maxNumFocusAreas > 0) {
            parameters.focusAreas = getAreas()
        }
        if (parameters.maxNumMeteringAreas > 0) {
            parameters.meteringAreas = getAreas()
        }
    }

    private fun applyShutterSound(enabled: Boolean) {
        val info = Camera.CameraInfo()
        Camera.getCameraInfo(cameraHost.cameraId, info)
        // Only cameras reporting canDisableShutterSound are changed, and only while a camera is
        // open.
        if (camera != null && info.canDisableShutterSound) {
            try {
                camera!!.enableShutterSound(enabled)
            } catch (e: RuntimeException) {
                Log.e("CameraView", "Could not work with camera?", e)
            }
        }
    }

    fun setAutoFocusOnTouch(autoFocusOnTouch: Boolean) {
        this.autoFocusOnTouch = autoFocusOnTouch
    }

    /**
     * Also the target of continuousFocusRunnable: cancelling first clears the pending flag and
     * timeout and shows a failed result, so a timed-out tap turns the indicator red.
     */
    fun continuousFocus() {
        logger.logMethod()

        cancelAutoFocus()
        try {
            val parameters =  cameraParameters
            Utils.enableContinuousFocus(parameters)
            setCameraParameters(parameters)
        } catch (e: RuntimeException) {
           logger.logException(e)
        }
    }

    /**
     * The dispatcher itself is returned, so handlers added through it receive frames from the next
     * dispatch on.
     */
    fun getPreviewBuffer(): PreviewBuffer = frameDispatcher

    fun addPictureCallback(pictureCallback: BasePictureCallback) {
        logger.logMethod()

        (cameraHost as CameraHost).addPictureCallback(pictureCallback)
    }

    fun removePictureCallback(pictureCallback: BasePictureCallback) {
        logger.logMethod()

        (cameraHost as CameraHost).removePictureCallback(pictureCallback)
    }

    fun setCaptureCallback(captureCallback: CaptureCallback) {
        logger.logMethod()

        (cameraHost as CameraHost).shutterCallback = Camera.ShutterCallback { captureCallback.onImageCaptured() }
    }

    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    fun setShutterSound(enabled: Boolean) {
        logger.logMethod()

        // Runs on the view's handler; when the view has no handler the request is dropped.
        handler?.let { handler ->
            handler.post { applyShutterSound(enabled) }
        }
    }

    fun usePinchToZoom(usePinchToZoom: Boolean) {
        // The detector is created or dropped right away, not only on the next attach.
        pinchToZoomEnabled.set(usePinchToZoom)
        setupScaleDetector()
    }

    fun setNormalizedZoomValue(zoom: Float) = setOpticalZoomLevel(zoom)

    @Deprecated("use setNormalizedZoomValue instead")
    fun setOpticalZoomLevel(zoomLevel: Float) {
        opticalZoomLevel = zoomLevel

        handler?.let { handler ->
            handler.post {
                camera?.let { camera ->
                    try {
                        val parameters = camera.parameters
                        val currentZoom = parameters.zoom
                        val zoomStep = (parameters.maxZoom * opticalZoomLevel).toInt()
                        if (zoomStep != currentZoom) {
                            zoomTo(zoomStep).apply {
                                onComplete = Runnable { syncCameraParameters(camera) }
                                go()
                            }
                        }
                    } catch (e: RuntimeException) {
                        logger.e("Camera", "getCameraParameters(). Could not work with camera parameters.")
                    }
                }
            }
        }
    }

    fun setAbsoluteZoomValue(zoom: Float) {
        // Stored so startPreviewSync can reapply it; the posted block applies it now when a camera
        // is open.
        absoluteZoomValue = zoom

        handler?.post {
            camera?.let { camera ->
                try {
                    val parameters = camera.parameters
                    val zoomRatios: MutableList<Int> = parameters.zoomRatios
                    val currentZoom = parameters.zoom
                    // Integer factors bound the search: ratios topping out at 350 give maxZoom 3.
                    val maxZoom = zoomRatios[parameters.maxZoom] / 100
                    val minZoom = zoomRatios[0] / 100

                    val zoomStep = findZoomStep(minZoom, maxZoom, parameters, zoomRatios, absoluteZoomValue * 100)

                    // Exits only the posted block when the camera is already at the target step.
                    if (currentZoom == zoomStep) return@post

                    if (parameters.isZoomSupported) {
                        if (parameters.isSmoothZoomSupported) {
                            camera.startSmoothZoom(zoomStep)
                        } else {
                            parameters.zoom = zoomStep
                        }
                        zoomTo(zoomStep).apply {
                            onComplete = Runnable { syncCameraParametersOnZoom(camera) }
                            go()
                        }
                    }
                } catch (e: RuntimeException) {
                    logger.e("Camera", "getCameraParameters(). Could not work with camera parameters.")
                }
            }
        }
    }

    /**
     * Clamps the current level into the new range; an unset level of -1f lies below any
     * non-negative minimum, so it is set to that minimum.
     */
    fun setOpticalZoomRange(zoomRange: ZoomRange) {
        this.zoomRange = zoomRange
        if (opticalZoomLevel < zoomRange.minZoomFactor) {
            setOpticalZoomLevel(zoomRange.minZoomFactor)
        }
        if (opticalZoomLevel > zoomRange.maxZoomFactor) {
            setOpticalZoomLevel(zoomRange.maxZoomFactor)
        }
    }

    fun setCameraModule(cameraModule: CameraModule) {
        (cameraHost as CameraHost).cameraModule = cameraModule
    }

    /**
     * Callback fired after each autofocus attempt or skipped attempt; NULL is the no-op default.
     */
    public interface AutofocusCallback {
        fun onAutoFocusCompleted()

        companion object {
            val NULL = object : AutofocusCallback {
                override fun onAutoFocusCompleted() {
                    // Do nothing
                }
            }
        }
    }

    /**
     * Preview frame dispatcher
     */
    inner class FrameDispatcher : PreviewBuffer, Camera.PreviewCallback {
        /**
         * Set only in setFrameSize; used for mirroring and copied into each Frame.
         */
        var frameWidth = 0
        var frameHeight = 0

        /**
         * Incremented by a queued task and decremented by the release task; while it is 1 or more,
         * new frames are handed back to the camera unprocessed.
         */
        private val framesInProcessing = AtomicInteger(0)
        /**
         * Add, remove and dispatch hold its lock; getAttachedFrameHandler reads it without the
         * lock.
         */
        private val frameHandlers = mutableSetOf<FrameHandler>()

        /**
         * Replaced by restartExecutor once shut down.
         */
        private var executor = createExecutor()

        /**
         * One thread and an unbounded queue make tasks run in submission order: increment,
         * process, each handler, release; DiscardPolicy drops rejected tasks without an exception.
         */
        private fun createExecutor() = ThreadPoolExecutor(
            1,
            1,
            0L,
            TimeUnit.MILLISECONDS,
            LinkedBlockingQueue(),
            { runnable -> Thread(runnable).apply { name = "FRAME_DISPATCHER" } },
            ThreadPoolExecutor.DiscardPolicy()
        )

        override fun addFrameHandler(frameHandler: FrameHandler) {
            logger.logMethod()

            synchronized(frameHandlers) {
                frameHandlers.add(frameHandler)
            }
        }

        override fun removeFrameHandler(frameHandler: FrameHandler) {
            logger.logMethod()

            synchronized(frameHandlers) { frameHandlers.remove(frameHandler) }

        }

        @Suppress("UNCHECKED_CAST")
        override fun <T : FrameHandler> getAttachedFrameHandler(clazz: Class<T>): T? {
            logger.logMethod()

            // Matches the exact class only; a subclass of clazz is not returned.
            return frameHandlers.firstOrNull { it.javaClass == clazz } as T?
        }

        /**
         * Synchronized on the dispatcher, like setFrameSize and clearPreviewCallback, so a size
         * change and a frame do not interleave.
         */
        @Synchronized
        override fun onPreviewFrame(frame: ByteArray?, camera: Camera) {
            if (frame == null) {
                return
            }
            if (hasFramesInProcessing()) {
                // While a frame is in flight the new buffer goes straight back to the camera and
                // this frame is dropped.
                addPreviewCallbackBuffer(frame)
                logger.e("Camera", "Frame rejected - too many frames in processing")
                return
            }
            synchronized(frameHandlers) {
                dispatchFrame(frame)
            }
        }

        fun incrementPendingFrames() {
            logger.logMethod()
            // Called from the first task dispatchFrame queues, before processFrame runs.
            framesInProcessing.incrementAndGet()
        }

        private fun processFrame(frame: ByteArray) {
            // Shared by every handler task for this frame: the first handler returning true stops
            // the rest and decides which buffer goes back to the camera.
            val handled = AtomicBoolean(false)
            val finalFrameWidth = frameWidth
            val finalFrameHeight = frameHeight
            // Mirroring adds half a turn: 90 becomes 270 and 0 becomes 180.
            val fixedDisplayOrientation = if (needsMirroring()) {
                (180 + displayOrientation) % 360
            } else {
                displayOrientation
            }

            var fixedFinderRect: Rect? = null

            var fixedPreviewVisibleRect: RectF = RectF(0f, 0f, 1f, 1f)

            cameraParameters?.let { cameraParameters ->
                // Important: we have to know real image size!

                val cameraPreviewSize = cameraParameters.previewSize
                val cameraPreviewWidth = cameraPreviewSize.width
                val cameraPreviewHeight = cameraPreviewSize.height

                // At 0 or 180 the longer side is the width: a 1280x720 preview stays 1280x720, at
                // 90 or 270 it becomes 720x1280.
                val portrait =
                    fixedDisplayOrientation == 0 || fixedDisplayOrientation == 180
                val fixedCameraPreviewWidth =
                    if (portrait) max(cameraPreviewWidth, cameraPreviewHeight) else min(
                        cameraPreviewWidth,
                        cameraPreviewHeight
                    )
                val fixedCameraPreviewHeight =
                    if (portrait) min(cameraPreviewWidth, cameraPreviewHeight) else max(
                        cameraPreviewWidth,
                        cameraPreviewHeight
                    )

                val cameraHost = cameraHost as CameraHost
                val previewMode = cameraHost.previewMode
                val finderRect =
                    computeFinderRect(fixedCameraPreviewWidth, fixedCameraPreviewHeight, previewMode)

                val previewVisibleRectF = computePreviewRect(fixedCameraPreviewWidth, fixedCameraPreviewHeight, previewMode)

                if (finderRect != null) {
                    // Relative bounds become pixels: a finder from 0.1 to 0.9 of a 720 px width
                    // becomes 72..648.
                    fixedFinderRect = Rect(
                        (fixedCameraPreviewWidth * finderRect.left).toInt(),
                        (fixedCameraPreviewHeight * finderRect.top).toInt(),
                        (fixedCameraPreviewWidth * finderRect.right).toInt(),
                        (fixedCameraPreviewHeight * finderRect.bottom).toInt()
                    )

                    // An out-of-frame or empty finder drops the frame for every handler and only
                    // releases its buffer.
                    if (fixedFinderRect != null &&
                        (fixedFinderRect!!.left < 0 || fixedFinderRect!!.left > fixedCameraPreviewWidth
                                || fixedFinderRect!!.top < 0 || fixedFinderRect!!.top > fixedCameraPreviewHeight
                                || fixedFinderRect!!.right < 0 || fixedFinderRect!!.right > fixedCameraPreviewWidth
                                || fixedFinderRect!!.bottom < 0 || fixedFinderRect!!.bottom > fixedCameraPreviewHeight
                                || fixedFinderRect!!.width() <= 0 || fixedFinderRect!!.height() <= 0)
                    ) {
                        logger.e("Camera", "Finder overlay layout does not fit to the Camera preview frame.")
                        releaseFrameAsync(frame, handled)
                        return
                    } else {
                        // Relative corners in clockwise order from the top-left, stored on the
                        // host.
                        val points = listOf(
                            PointF(finderRect.left, finderRect.top),
                            PointF(finderRect.right, finderRect.top),
                            PointF(finderRect.right, finderRect.bottom),
                            PointF(finderRect.left, finderRect.bottom)
                        )
                        cameraHost.setCurrentFinderRectF(points)
                        fixedPreviewVisibleRect = previewVisibleRectF
                    }

                } else {
                    // Without a finder the host's polygon is cleared and handlers get a null
                    // finder rectangle.
                    cameraHost.setCurrentFinderRectF(emptyList())
                    fixedPreviewVisibleRect = previewVisibleRectF
                }
            }
            // FRONT_MIRRORED frames are flipped into a new array for handlers; the buffer handed
            // back to the camera is the original array.
            val finalFrame = if ((cameraHost as CameraHost).cameraModule == CameraModule.FRONT_MIRRORED) {
                mirrorFrame(frame)
            } else {
                frame
            }
            // Copies the set under its lock so handlers may be added or removed while tasks are
            // queued.
            synchronized(frameHandlers) { frameHandlers.toList() }.forEach { frameHandler ->
                handleFrameAsync(
                    handled,
                    frameHandler,
                    finalFrame,
                    finalFrameWidth,
                    finalFrameHeight,
                    fixedDisplayOrientation,
                    fixedFinderRect,
                    fixedPreviewVisibleRect
                )
            }
            // Queued after every handler task, so on the single thread it runs once they have
            // finished.
            releaseFrameAsync(frame, handled)
        }

        /**
         * Mirrors the frame vertically
         */
        fun mirrorFrame(frame: ByteArray?): ByteArray {
            // Round trip NV21 to bitmap, flip, then back to NV21 in a new array; both bitmaps are
            // recycled afterwards.
            val originalBitmap: Bitmap =
                PreviewImageUtil.convertNV21ToBitmap(
                    frame,
                    frameWidth,
                    frameHeight,
                    0
                )
            val matrix = Matrix().apply { preScale(1f, -1f) }
            val flippedBitmap = Bitmap.createBitmap(originalBitmap, 0, 0, frameWidth, frameHeight, matrix, true)
            val result = CameraImageUtils.bitmapToNv21(flippedBitmap, frameWidth, frameHeight)
            originalBitmap.recycle()
            flippedBitmap.recycle()
            return result
        }

        /**
         * NV21 uses 12 bits per pixel: a 1280x720 frame needs 12*921600/8 = 1,382,400 bytes.
         */
        fun createFrameBuffer(width: Int, height: Int): ByteArray =
            ByteArray(
                ImageFormat.getBitsPerPixel(ImageFormat.NV21) * (width * height) / 8
            )

        /**
         * A single frame in flight is enough to reject new ones.
         */
        fun hasFramesInProcessing() = framesInProcessing.get() >= 1

        /**
         * True for a front-facing camera when either the module is FRONT_MIRRORED or the display
         * is rotated 90 or 270 degrees.
         */
        fun needsMirroring(): Boolean =
            Camera.CameraInfo().run {
                Camera.getCameraInfo(cameraHost.cameraId, this)
                facing == Camera.CameraInfo.CAMERA_FACING_FRONT && ((cameraHost as CameraHost).cameraModule == CameraModule.FRONT_MIRRORED || (displayOrientation % 180 != 0))
            }

        @Synchronized
        fun setFrameSize(width: Int, height: Int) {
            // The callback is detached while the size changes, then two buffers are queued so the
            // camera can fill one while the other is processed.
            setPreviewCallbackSync(null)
            frameWidth = width
            frameHeight = height
            setPreviewCallbackSync(this)
            addPreviewCallbackBufferSync(createFrameBuffer(width, height))
            addPreviewCallbackBufferSync(createFrameBuffer(width, height))
        }

        @Synchronized
        fun clearPreviewCallback() = setPreviewCallback(null)

        fun dispatchFrame(frame: ByteArray) {
            // After shutdownExecutor the dispatcher stays stopped until restartExecutor. With
            // DiscardPolicy, a task submitted after shutdown is dropped silently.
            if (executor.isShutdown)
                return

            try {
                // The increment is queued ahead of processing so the counter is raised before the
                // frame is worked on.
                executor.execute { incrementPendingFrames() }
                executor.execute { processFrame(frame) }
            } catch (e: Exception) {
                logger.logException(e)
            }
        }

        /**
         * Each handler runs as its own executor task; it is skipped when an earlier handler has
         * already claimed the frame, and its result is stored in handled.
         */
        fun handleFrameAsync(
            handled: AtomicBoolean,
            frameHandler: FrameHandler,
            finalFrame: ByteArray,
            finalFrameWidth: Int,
            finalFrameHeight: Int,
            fixedDisplayOrientation: Int,
            fixedFinderRect: Rect?,
            fixedVisibleRectF: RectF
        ) {
            if (executor.isShutdown)
                return

            try {
                executor.execute {
                    if (!handled.get()) {
                        frameHandler.handleFrame(
                            FrameHandler.Frame(
                                finalFrame,
                                finalFrameWidth,
                                finalFrameHeight,
                                fixedDisplayOrientation,
                                fixedFinderRect,
                                fixedVisibleRectF,
                                innerThreshold,
                                outerThreshold
                            )
                        ).also { result ->
                            handled.set(result)
                        }
                    }
                }
            } catch (e: Exception) {
                logger.logException(e)
            }
        }

        fun releaseFrameAsync(frame: ByteArray, handled: AtomicBoolean) {
            if (executor.isShutdown)
                return
            try {
                executor.execute {
                    logger.logMethod()
                    // A handler that returned true keeps the frame, so the camera gets a new buffer
                    // of the same size in its place.
                    framesInProcessing.decrementAndGet()
                    addPreviewCallbackBuffer(if (handled.get()) ByteArray(frame.size) else frame)
                }
            } catch (e: Exception) {
                logger.logException(e)
            }
        }

        fun shutdownExecutor() {
            // Queued tasks still run; later submissions are skipped by the isShutdown checks.
            executor.shutdown()
        }

        fun restartExecutor() {
            // A new executor is made only when the old one was shut down, so a repeated attach
            // keeps the running one.
            if (executor.isShutdown) executor = createExecutor()
        }
    }

    /**
     * Relative points whose bounds define the focus area when no touch rectangle exists;
     * startPreviewSync resets it to empty.
     */
    private var focusPoints: List<PointF> = emptyList()

    private var autoFocusOnTouch = true

    /**
     * Handler on the constructing thread's looper, used only for the continuous-focus timer.
     */
    private val focusHandler = Handler()
    /**
     * One shared instance so removeCallbacks cancels exactly the scheduled switch.
     */
    private val continuousFocusRunnable = Runnable { continuousFocus() }

    /**
     * 0 means no cooldown applies.
     */
    private var lastFocusSuccessTime: Long = 0

    /**
     * Colour encodes state: white while a tap is pending, green or red after a result; alpha 0
     * hides it.
     */
    private val focusPaint = Paint()

    init {
        focusPaint.color = resources.getColor(android.R.color.white)
        focusPaint.style = Paint.Style.STROKE
        focusPaint.strokeWidth = resources.getDimension(R.dimen.touch_focus_polygon_width)
        focusPaint.isAntiAlias = true
    }

    /**
     * View-pixel square of the last touch, drawn in dispatchDraw and converted into the focus
     * area.
     */
    private var focusRect: Rect? = null
    private val frameDispatcher = FrameDispatcher()

    /**
     * Priority is the touch rectangle, then focusPoints, then a fixed center square. Example: a
     * touch at (540, 960) on a 1080x1920 view gives the rectangle 465..615 by 885..1035, which
     * maps to -139..139 horizontally and -78..78 vertically.
     */
    private fun getAreas(): List<Camera.Area?> {
        val meteringArea = focusRect?.let {
            Camera.Area(
                Rect(
                    toFocusCoordinate(1f * it.left / width),
                    toFocusCoordinate(1f * it.top / height),
                    toFocusCoordinate(1f * it.right / width),
                    toFocusCoordinate(1f * it.bottom / height)
                ),
                FOCUS_AREA_WEIGHT
            )
        } ?: if (focusPoints.isNotEmpty()) {
            // Folds seeded with 1 and 0 find the bounds of the relative points.
            val minX = focusPoints.fold(1f) { result, point -> min(point.x, result) }
            val maxX = focusPoints.fold(0f) { result, point -> max(point.x, result) }
            val minY = focusPoints.fold(1f) { result, point -> min(point.y, result) }
            val maxY = focusPoints.fold(0f) { result, point -> max(point.y, result) }
            val x = (maxX - minX) / 2
            Camera.Area(
                Rect(
                    toFocusCoordinate(x - FOCUS_AREA_HALF_SIZE / 1000f),
                    toFocusCoordinate(minY),
                    toFocusCoordinate(x + FOCUS_AREA_HALF_SIZE / 1000f),
                    toFocusCoordinate(maxY)
                ), FOCUS_AREA_WEIGHT
            )
        } else {
            // A fixed square of -75..75 Camera.Area units, independent of view size.
            val centerRect = Rect(
                -FOCUS_AREA_HALF_SIZE,
                -FOCUS_AREA_HALF_SIZE,
                FOCUS_AREA_HALF_SIZE,
                FOCUS_AREA_HALF_SIZE
            )
            Camera.Area(
                centerRect,
                FOCUS_AREA_WEIGHT
            )
        }

        val areas: MutableList<Camera.Area?> = ArrayList()
        areas.add(meteringArea)
        return areas
    }

    /**
     * Maps 0 to -1000, 0.5 to 0 and 1 to 1000; out-of-range inputs are clamped, so -0.1 maps to
     * -1200 and then -1000.
     */
    private fun toFocusCoordinate(coordinate: Float): Int {
        val mapped = coordinate * (FOCUS_COORDINATE_MAX - FOCUS_COORDINATE_MIN) + FOCUS_COORDINATE_MIN
        var result = mapped.roundToInt()
        if (result > FOCUS_COORDINATE_MAX) result = FOCUS_COORDINATE_MAX else if (result < FOCUS_COORDINATE_MIN) result = FOCUS_COORDINATE_MIN
        return result
    }

    /**
     * Used in [setAbsoluteZoomValue] once the zoom transaction is done.
     */
    private fun syncCameraParametersOnZoom(camera: Camera) = setCameraParametersSync(camera.parameters)

    /**
     * Used in [setOpticalZoomLevel] and pinch to zoom once the zoom transaction is done.
     */
    private fun syncCameraParameters(camera: Camera) = setCameraParametersSync(camera.parameters)

    /**
     * Without a touch rectangle nothing is shown. A white paint turns green or red and is hidden
     * after FOCUS_RESET_DELAY_MS; a paint that is already coloured is hidden at once.
     */
    private fun showFocusResult(result: Boolean) {
        if (focusRect != null) {
            if (focusPaint.color != Color.WHITE) {
                focusPaint.alpha = 0
                invalidate()
            } else {
                focusPaint.color = ContextCompat.getColor(
                    context,
                    if (result) android.R.color.holo_green_light else android.R.color.holo_red_light
                )
                invalidate()
                postDelayed({ clearFocusIndicator() }, FOCUS_RESET_DELAY_MS.toLong())
            }
        }
    }

    private fun focusAtTouch(event: MotionEvent) {
        // Resetting to opaque white undoes an alpha of 0 left by an earlier hide, and marks focus
        // as pending for showFocusResult.
        focusPaint.color = resources.getColor(android.R.color.white)
        val x = event.x
        val y = event.y
        var margin = FOCUS_AREA_HALF_SIZE.toFloat()
        // The 150 px square may extend past the view edges; toFocusCoordinate clamps those sides.
        focusRect = Rect(
            (x - margin).toInt(),
            (y - margin).toInt(),
            (x + margin).toInt(),
            (y + margin).toInt()
        )
        invalidate()
        // autoFocus only posts the request, so it runs after this touch is handled.
        autoFocus()
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        // Drawn after the children so the rectangle sits above the preview widget.
        focusRect?.let { canvas.drawRect(it, focusPaint) }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Restored before frames arrive after a reattach; detach shut it down.
        frameDispatcher.restartExecutor()
        setupScaleDetector()
    }

    private fun setupScaleDetector() {
        // Disabling drops the detector; enabling keeps an existing one.
        if (!pinchToZoomEnabled.get()) {
            scaleDetector = null
        } else if (scaleDetector == null) {
            scaleDetector = ScaleGestureDetector(context,
                object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    override fun onScale(detector: ScaleGestureDetector): Boolean {
                        val factor = detector.scaleFactor

                        handler?.post {
                            camera?.let { camera ->
                                try {
                                    val parameters = camera.parameters
                                    val currentZoom = parameters.zoom
                                    val zoomRatios = parameters.zoomRatios
                                    // Example with ratios [100, 150, 200, 300, 400] at ratio 200
                                    // and factor 1.3: the target is 260 and the nearest ratio is
                                    // 300; on a tie the strict comparison keeps the later ratio.
                                    val currentZoomValue = zoomRatios[currentZoom]
                                    val targetZoomRatio = (currentZoomValue * factor).toInt()
                                    val nearestZoomRatio = zoomRatios.reduce { bestRatio, ratio ->
                                        if (abs(targetZoomRatio - bestRatio) < abs(targetZoomRatio - ratio)) bestRatio else ratio
                                    }
                                    val maxZoomIndex = parameters.maxZoom
                                    // The zoom range is a fraction of the step range; with factors
                                    // 0 and 1 the limits are the first and last ratios.
                                    val minZoomRatio = zoomRatios[(maxZoomIndex * zoomRange.minZoomFactor).toInt()]
                                    val maxZoomRatio = zoomRatios[(maxZoomIndex * zoomRange.maxZoomFactor).toInt()]
                                    val newZoomRatio = min(max(nearestZoomRatio, minZoomRatio), maxZoomRatio)

                                    if (newZoomRatio != currentZoomValue) {
                                        // indexOf gives the first step holding that ratio.
                                        val zoomStep = zoomRatios.indexOf(newZoomRatio)
                                        zoomTo(zoomStep).apply {
                                            onComplete = Runnable { syncCameraParameters(camera) }
                                            go()
                                        }
                                    }
                                } catch (e: RuntimeException) {
                                    logger.e("Camera", "getCameraParameters(). Could not work with camera parameters.")
                                }
                            }
                        }

                        // Returning true marks the event as handled, so the next scale factor is
                        // measured from this event.
                        return true
                    }
                })
        }
    }

    /**
     * Pinch-to-zoom is on until usePinchToZoom turns it off.
     */
    private val pinchToZoomEnabled = AtomicBoolean(true)

    /**
     * -1f means never set; applyOpticalZoom skips it.
     */
    private var opticalZoomLevel: Float = -1f

    /**
     * -1f means never set; applyAbsoluteZoom skips it.
     */
    private var absoluteZoomValue: Float = -1f

    /**
     * Bounds for pinch zoom and setOpticalZoomRange clamping.
     */
    private var zoomRange: ZoomRange = ZoomRange()

    /**
     * Null while pinch is disabled; onTouchEvent then skips scale handling.
     */
    private var scaleDetector: ScaleGestureDetector? = null
}
