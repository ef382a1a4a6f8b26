/*
 * Converts between camera frame layouts: NV21 bytes to a rotated ARGB bitmap, and a CameraX
 * YUV_420_888 image to packed NV21. The NV21 arithmetic is the inverse of
 * CameraImageUtils.bitmapToNv21 and shares its clamp.
 */
package io.gallero.sdk.ui.camera.util

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import androidx.camera.core.ImageProxy

object PreviewImageUtil {
    /**
     * Decodes an NV21 frame into an ARGB bitmap, turned clockwise by [rotation] degrees.
     */
    @JvmStatic
    fun convertNV21ToBitmap(frame: ByteArray?, width: Int, height: Int, rotation: Int): Bitmap {
        // A null frame throws IllegalArgumentException with this message.
        requireNotNull(frame) { "No frame" }
        val pixels = IntArray(width * height)
        val uvStart = width * height
        for (row in 0 until height) {
            for (col in 0 until width) {
                val y = (frame[row * width + col].toInt() and 0xFF) - 16
                // Each V,U pair covers a 2x2 block, and chroma rows are read as width bytes apart.
                // So row 3, column 5 reads the pair at uvStart + width + 4.
                val uv = uvStart + (row / 2) * width + (col / 2) * 2
                val v = (frame[uv].toInt() and 0xFF) - 128
                val u = (frame[uv + 1].toInt() and 0xFF) - 128
                // Luma below 16 counts as black. Y 235 with neutral chroma gives (65262 + 128) >>
                // 8 = 255 in every channel, and Y 16 gives 0.
                val c = 298 * y.coerceAtLeast(0)
                pixels[row * width + col] = Color.rgb(
                    CameraImageUtils.clamp((c + 409 * v + 128) shr 8),
                    CameraImageUtils.clamp((c - 100 * u - 208 * v + 128) shr 8),
                    CameraImageUtils.clamp((c + 516 * u + 128) shr 8)
                )
            }
        }
        val bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
        // Any multiple of 360, including negative ones, returns the bitmap as is. Otherwise a 90
        // or 270 turn yields a height-by-width bitmap, and the unrotated one is recycled.
        if (rotation % 360 == 0) return bitmap
        val matrix = Matrix().apply { postRotate(rotation.toFloat()) }
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true).also { bitmap.recycle() }
    }

    /**
     * Copies a YUV_420_888 image into an NV21 frame, following each plane's row and pixel strides.
     */
    @JvmStatic
    fun convertYUV420toNV21(image: ImageProxy): ByteArray {
        val width = image.width
        val height = image.height
        val nv21 = ByteArray(width * height + 2 * ((width + 1) / 2) * ((height + 1) / 2))
        // The image must have at least three planes. Reads use absolute indexes, so the buffers'
        // positions are left unchanged.
        val (yPlane, uPlane, vPlane) = image.planes
        val yBuffer = yPlane.buffer
        var index = 0
        for (row in 0 until height) {
            for (col in 0 until width) {
                nv21[index++] = yBuffer.get(row * yPlane.rowStride + col * yPlane.pixelStride)
            }
        }
        val uBuffer = uPlane.buffer
        val vBuffer = vPlane.buffer
        for (row in 0 until (height + 1) / 2) {
            for (col in 0 until (width + 1) / 2) {
                // Strides let padded or interleaved planes be read; with a pixelStride of 2, the
                // chroma samples sit every other byte.
                nv21[index++] = vBuffer.get(row * vPlane.rowStride + col * vPlane.pixelStride)
                nv21[index++] = uBuffer.get(row * uPlane.rowStride + col * uPlane.pixelStride)
            }
        }
        return nv21
    }
}
