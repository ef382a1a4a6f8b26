/*
 * Lists the calls an app makes on a camera view: frame handlers, picture and camera callbacks,
 * preview start and stop, focus, flash, orientation locks and zoom. The implementing view decides
 * how each call is carried out.
 */
package io.gallero.sdk.ui.camera

import io.gallero.sdk.camera.BasePictureCallback
import io.gallero.sdk.camera.CameraModule
import io.gallero.sdk.camera.CameraOpenCallback
import io.gallero.sdk.camera.CameraPreviewMode
import io.gallero.sdk.camera.CameraStateCallback
import io.gallero.sdk.camera.CameraTakePictureCallback
import io.gallero.sdk.camera.CaptureCallback
import io.gallero.sdk.camera.FrameHandler
import io.gallero.sdk.camera.ZoomRange

/**
 * What an app calls on a camera view.
 */
interface IGalleroCameraView {
    fun getDelayAfterFocusCompleteMs(): Long
    fun setDelayAfterFocusCompleteMs(delayAfterFocusCompleteMs: Long)

    fun addFrameHandler(frameHandler: FrameHandler)
    fun removeFrameHandler(frameHandler: FrameHandler)
    /**
     * Declared with a nullable type bound, unlike getAttachedFrameHandler in PreviewBuffer.
     */
    fun <T : FrameHandler?> getAttachedFrameHandler(clazz: Class<T>): T?

    fun setPreviewMode(previewMode: CameraPreviewMode)
    fun setCameraModule(cameraModule: CameraModule)
    fun setForceMaxSnappingSize(enabled: Boolean)

    fun takePicture(acquireFocus: Boolean)
    fun takePicture(acquireFocus: Boolean, isCapturedAutomatically: Boolean)
    fun addPictureCallback(pictureCallback: BasePictureCallback)
    fun removePictureCallback(pictureCallback: BasePictureCallback)
    fun addTakePictureCallback(cameraTakePictureCallback: CameraTakePictureCallback)
    fun removeTakePictureCallback(cameraTakePictureCallback: CameraTakePictureCallback)
    /**
     * A setter that accepts null, whereas the other listener kinds are added and removed.
     */
    fun setCaptureCallback(captureCallback: CaptureCallback?)
    fun setShutterSound(value: Boolean)

    fun setCameraOpenCallback(cameraOpenCallback: CameraOpenCallback)
    fun addCameraStateCallback(cameraStateCallback: CameraStateCallback)
    fun removeCameraStateCallback(cameraStateCallback: CameraStateCallback)

    fun startPreview()
    fun stopPreview()
    fun restartPreview()

    fun setAutoFocusOnTouch(autoFocusOnTouch: Boolean)
    fun autoFocus()
    fun continuousFocus()
    fun lockMinFocusDistance(lock: Boolean)

    fun useFlash(useFlash: Boolean)
    fun isFlashEnabled(): Boolean

    fun lockToPortrait(lockPicture: Boolean)
    fun lockToLandscape(lockPicture: Boolean)
    fun unlockOrientation()

    fun usePinchToZoom(usePinchToZoom: Boolean)
    fun setOpticalZoomLevel(zoomLevel: Float)
    /**
     * ZoomRange holds fractions of the camera's zoom range. In the camera view test, a range of
     * 0.6 to 1 moves zoom 20 up to 36.
     */
    fun setOpticalZoomRange(zoomRange: ZoomRange)
    fun setPhysicalZoom(zoom: Float)
}
