/*
 * Configures the camera for a CameraView and passes each saved picture to the picture callbacks.
 * Callers set cameraModule, previewMode and shutterCallback before the camera is configured. The
 * camera id, and the largest preview and picture sizes, come from the legacy Camera API.
 * setCurrentFinderRectF stores the latest finder corners, and saveImage pairs each JPEG with
 * whatever list was stored last.
 */
package io.gallero.sdk.camera

import android.graphics.PointF
import android.hardware.Camera
import com.commonsware.cwac.camera.Host
import com.commonsware.cwac.camera.PictureTransaction
import java.util.concurrent.CopyOnWriteArraySet

/**
 * The host of a [CameraView]: picks its camera and sizes, and hands each picture to the picture
 * callbacks with the finder points of the latest frame.
 */
open class CameraHost : Host {
    var cameraModule: CameraModule = CameraModule.BACK
    var previewMode: CameraPreviewMode = CameraPreviewMode.FILL_IN
    var shutterCallback: Camera.ShutterCallback? = null

    /**
     * Copy-on-write set: saveImage iterates a snapshot, so a callback may add or remove callbacks
     * during dispatch without error. Adding the same callback twice has no effect.
     */
    private val pictureCallbacks = CopyOnWriteArraySet<BasePictureCallback>()

    /**
     * Written by setCurrentFinderRectF and read by saveImage, which may run on different threads.
     * Volatile makes the latest list visible to the reader.
     */
    @Volatile
    private var finderPoints: List<PointF> = emptyList()

    fun addPictureCallback(pictureCallback: BasePictureCallback) {
        pictureCallbacks.add(pictureCallback)
    }

    fun removePictureCallback(pictureCallback: BasePictureCallback) {
        pictureCallbacks.remove(pictureCallback)
    }

    /**
     * Finder corners of the latest frame, relative to the frame, or empty without a finder.
     */
    fun setCurrentFinderRectF(points: List<PointF>) {
        finderPoints = points
    }

    /**
     * The first camera facing the way [cameraModule] asks for, else camera 0.
     */
    override fun getCameraId(): Int {
        // FRONT and FRONT_MIRRORED both look for a front-facing camera. With cameras listed as
        // back then front, FRONT gives 1.
        val facing = if (cameraModule == CameraModule.BACK) {
            Camera.CameraInfo.CAMERA_FACING_BACK
        } else {
            Camera.CameraInfo.CAMERA_FACING_FRONT
        }
        val info = Camera.CameraInfo()
        for (id in 0 until Camera.getNumberOfCameras()) {
            Camera.getCameraInfo(id, info)
            if (info.facing == facing) return id
        }
        // Reached when no camera faces the requested way, or when the device lists no cameras.
        return 0
    }

    /**
     * The largest preview size of the camera.
     */
    override fun getPreviewSize(
        displayOrientation: Int,
        width: Int,
        height: Int,
        parameters: Camera.Parameters
    ): Camera.Size = largest(parameters.supportedPreviewSizes) ?: parameters.previewSize

    /**
     * The largest picture size of the camera.
     */
    override fun getPictureSize(xact: PictureTransaction?, parameters: Camera.Parameters): Camera.Size =
        largest(parameters.supportedPictureSizes) ?: parameters.pictureSize

    override fun getShutter(): Camera.ShutterCallback? = shutterCallback

    override fun saveImage(xact: PictureTransaction, image: ByteArray, orientation: Int) {
        // Read once so that every callback gets the same list even if a new one is stored
        // meanwhile. Pictures from this path are never marked as captured automatically.
        val points = finderPoints
        for (callback in pictureCallbacks) {
            callback.onPictureTakenInternal(image, orientation, points, false)
        }
    }

    /**
     * Compares sizes by area, so 800x600 (480000) beats 1024x400 (409600). A null or empty list
     * gives null, and the caller then keeps the camera's current size.
     */
    private fun largest(sizes: List<Camera.Size>?): Camera.Size? = sizes?.maxByOrNull { it.width * it.height }
}
