/*
 * Converts ARGB bitmap pixels into an NV21 frame. clamp is also used by the inverse conversion in
 * PreviewImageUtil.
 */
package io.gallero.sdk.ui.camera.util

import android.graphics.Bitmap
import android.graphics.Color

object CameraImageUtils {
    /**
     * The bitmap's pixels as an NV21 frame: a full-size Y plane, then V and U interleaved at half
     * resolution (BT.601).
     */
    @JvmStatic
    fun bitmapToNv21(bitmap: Bitmap, width: Int, height: Int): ByteArray {
        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        // The Y plane plus one V,U pair per 2x2 block, rounded up: 5x3 gives 15 + 2 * 3 * 2 = 27
        // bytes.
        val nv21 = ByteArray(width * height + 2 * ((width + 1) / 2) * ((height + 1) / 2))
        var uvIndex = width * height
        for (row in 0 until height) {
            for (col in 0 until width) {
                val color = pixels[row * width + col]
                val r = Color.red(color)
                val g = Color.green(color)
                val b = Color.blue(color)
                // White (255, 255, 255) gives Y 235 and neutral chroma 128; black gives Y 16.
                nv21[row * width + col] = clamp(((66 * r + 129 * g + 25 * b + 128) shr 8) + 16).toByte()
                // Chroma is taken from the top-left pixel of each 2x2 block, not averaged. V is
                // written before U, as NV21 orders them.
                if (row % 2 == 0 && col % 2 == 0) {
                    nv21[uvIndex++] = clamp(((112 * r - 94 * g - 18 * b + 128) shr 8) + 128).toByte()
                    nv21[uvIndex++] = clamp(((-38 * r - 74 * g + 112 * b + 128) shr 8) + 128).toByte()
                }
            }
        }
        return nv21
    }

    internal fun clamp(value: Int): Int = value.coerceIn(0, 255)
}
