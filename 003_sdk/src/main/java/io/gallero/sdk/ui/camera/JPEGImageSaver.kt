/*
 * One Runnable per captured image. It either posts onImageSaved with a byte copy of the JPEG or
 * posts onError with a SaveError, and in both cases only through callbackExecutor.
 */
package io.gallero.sdk.ui.camera

import android.graphics.ImageFormat
import androidx.camera.core.ImageProxy
import java.util.concurrent.Executor

/**
 * Reads the JPEG bytes and rotation of a captured image, closes it, and hands them to the callback
 * on the given executor.
 */
class JPEGImageSaver(
    private val image: ImageProxy,
    private val callbackExecutor: Executor,
    private val callback: OnImageProcessedCallback
) : Runnable {

    enum class SaveError {
        /** The image is not a JPEG. */
        UNSUPPORTED_FORMAT,

        /** The image could not be read. */
        READ_FAILED
    }

    interface OnImageProcessedCallback {
        fun onImageSaved(jpegImage: ByteArray, imageOrientation: Int)

        fun onError(saveError: SaveError?, message: String?, cause: Throwable?)
    }

    override fun run() {
        try {
            val format = image.format
            // Only JPEG is handled, because the single first plane is read as the whole encoded
            // file. Other formats are closed and reported as UNSUPPORTED_FORMAT.
            if (format != ImageFormat.JPEG) {
                image.close()
                fail(SaveError.UNSUPPORTED_FORMAT, "Unsupported image format $format", null)
                return
            }
            // Read before use() closes the image.
            val rotation = image.imageInfo.rotationDegrees
            val bytes = image.use {
                val buffer = it.planes[0].buffer
                // Rewinding reads from the start wherever the buffer's position was left, so
                // remaining is then the full limit.
                buffer.rewind()
                ByteArray(buffer.remaining()).also { bytes -> buffer.get(bytes) }
            }
            // The bytes are a copy, so they stay valid after the image is closed.
            callbackExecutor.execute { callback.onImageSaved(bytes, rotation) }
        } catch (e: RuntimeException) {
            // A runtime failure while reading becomes READ_FAILED, with the exception kept as the
            // cause.
            fail(SaveError.READ_FAILED, e.message, e)
        }
    }

    private fun fail(error: SaveError, message: String?, cause: Throwable?) {
        callbackExecutor.execute { callback.onError(error, message, cause) }
    }
}
