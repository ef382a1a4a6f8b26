// Stand-in for the camera device's image buffers: a Robolectric shadow of ImageReader's images that
// gives them planes (Robolectric's have none): one JPEG-sized plane, or Y, U and V planes of a
// grey frame with a white square in its top left quarter.
package io.gallero.stubs

import android.graphics.ImageFormat
import android.media.Image
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowImageReader
import java.nio.ByteBuffer

@Implements(className = "android.media.ImageReader\$SurfaceImage", isInAndroidSdk = false)
class ShadowPlanesImage : ShadowImageReader.ShadowSurfaceImage() {
    private var planes: Array<Image.Plane>? = null

    @Implementation
    fun getPlanes(): Array<Image.Plane> = planes ?: createPlanes().also { planes = it }

    private fun createPlanes(): Array<Image.Plane> {
        val width = getWidth()
        val height = getHeight()
        if (getFormat() == ImageFormat.JPEG) {
            return arrayOf(plane(ShadowJpegCamera.jpegOf(width, height), width, 1))
        }
        val luma = ByteArray(width * height) { i ->
            if (i % width < width / 2 && i / width < height / 2) WHITE else GREY
        }
        val chroma = ByteArray((width / 2) * (height / 2)) { NEUTRAL }
        return arrayOf(plane(luma, width, 1), plane(chroma, width / 2, 1), plane(chroma.copyOf(), width / 2, 1))
    }

    private fun plane(bytes: ByteArray, rowStride: Int, pixelStride: Int) = object : Image.Plane() {
        private val buffer = ByteBuffer.wrap(bytes)
        override fun getRowStride() = rowStride
        override fun getPixelStride() = pixelStride
        override fun getBuffer(): ByteBuffer = buffer
    }

    private companion object {
        const val WHITE = 235.toByte()
        const val GREY = 128.toByte()
        const val NEUTRAL = 128.toByte()
    }
}
