// Stand-in for the camera hardware: a back and a front camera, added to Robolectric's CameraManager
// with the characteristics that CameraX reads, and to its android.hardware.Camera with parameters
// that offer the text scene, focus areas and 61 zoom steps from 1x to 4x.
package io.gallero.stubs

import android.content.Context
import android.graphics.ImageFormat
import android.graphics.Rect
import android.hardware.Camera
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraCharacteristics.Key
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.util.Range
import android.util.Rational
import android.util.Size
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.StreamConfigurationMapBuilder

/**
 * install registers each camera twice, once with Robolectric's CameraManager shadow for camera2
 * callers and once with its ShadowCamera for android.hardware.Camera callers, and both give the
 * back camera a sensor orientation of 90 and the front one 270.
 */
object StandInCameras {
    private const val BACK_ID = "0"
    private const val FRONT_ID = "1"
    const val MAX_ZOOM = 4f
    const val LEGACY_MAX_ZOOM = 60

    /** The sizes each camera offers for preview and analysis (YUV) and for pictures (JPEG). */
    private val SIZES = listOf(Size(640, 480), Size(320, 240))

    fun install(context: Context) {
        val manager = shadowOf(context.getSystemService(CameraManager::class.java))
        manager.addCamera(BACK_ID, characteristics(CameraMetadata.LENS_FACING_BACK))
        manager.addCamera(FRONT_ID, characteristics(CameraMetadata.LENS_FACING_FRONT))
        ShadowAnsweringCaptureSession.reset()
        addLegacyCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90)
        addLegacyCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270)
    }

    private fun addLegacyCamera(id: Int, facing: Int, orientation: Int) {
        ShadowCamera.addCameraInfo(id, Camera.CameraInfo().also { it.facing = facing; it.orientation = orientation })
        // Robolectric keeps a camera's parameters from one open to the next.
        val camera = Camera.open(id)
        // Zoom ratios are in hundredths, with step i giving 100 + 5i: step 0 is 1x, step 20 is 2x
        // and step 60, LEGACY_MAX_ZOOM, is 4x, the same top as MAX_ZOOM on the camera2 side.
        camera.parameters.apply {
            set("scene-mode-values", "auto,text")
            set("focus-mode-values", "auto,continuous-picture")
            set("max-num-focus-areas", 1)
            set("max-num-metering-areas", 1)
            set("zoom-supported", "true")
            set("max-zoom", LEGACY_MAX_ZOOM)
            set("zoom-ratios", (0..LEGACY_MAX_ZOOM).joinToString(",") { (100 + 5 * it).toString() })
        }
        camera.release()
    }

    private fun characteristics(facing: Int): CameraCharacteristics {
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        val shadow = shadowOf(characteristics)
        fun <T> set(key: Key<T>, value: T) = shadow.set(key, value)
        val map = StreamConfigurationMapBuilder.newBuilder().apply {
            for (size in SIZES) {
                addOutputSize(PRIVATE_FORMAT, size)
                addOutputSize(ImageFormat.YUV_420_888, size)
                addOutputSize(JPEG_BLOB_FORMAT, size)
            }
        }.build()
        set(CameraCharacteristics.LENS_FACING, facing)
        set(CameraCharacteristics.SENSOR_ORIENTATION, if (facing == CameraMetadata.LENS_FACING_BACK) 90 else 270)
        set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED)
        set(
            CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
            intArrayOf(CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE)
        )
        set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, Rect(0, 0, 640, 480))
        set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, MAX_ZOOM)
        set(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE, Range(1f, MAX_ZOOM))
        set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
        set(
            CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, intArrayOf(
                CameraMetadata.CONTROL_AF_MODE_OFF, CameraMetadata.CONTROL_AF_MODE_AUTO,
                CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO
            )
        )
        set(
            CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES,
            intArrayOf(CameraMetadata.CONTROL_AE_MODE_ON, CameraMetadata.CONTROL_AE_MODE_ON_AUTO_FLASH)
        )
        set(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES, intArrayOf(CameraMetadata.CONTROL_AWB_MODE_AUTO))
        set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, 1)
        set(CameraCharacteristics.CONTROL_MAX_REGIONS_AE, 1)
        set(CameraCharacteristics.CONTROL_MAX_REGIONS_AWB, 1)
        set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, Range(-2, 2))
        set(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, Rational(1, 2))
        set(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, 10f)
        set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, arrayOf(Range(15, 30), Range(30, 30)))
        set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map)
        return characteristics
    }

    /** HAL formats: implementation-defined (the preview's PRIVATE) and BLOB (JPEG). */
    private const val PRIVATE_FORMAT = 0x22
    private const val JPEG_BLOB_FORMAT = 0x21
}
