// Stand-in for the camera device's picture: a Robolectric shadow of android.hardware.Camera that,
// unlike Robolectric's ShadowCamera, hands the JPEG callback a real JPEG of the picture size, and
// turns only the preview on setDisplayOrientation, leaving the camera's sensor orientation as it is.
package io.gallero.stubs

import android.hardware.Camera
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowCamera
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

@Implements(Camera::class)
class ShadowJpegCamera : ShadowCamera() {
    @RealObject
    private lateinit var camera: Camera

    /** ShadowCamera would write the degrees into the camera's CameraInfo, turning its sensor. */
    @Implementation
    override fun setDisplayOrientation(degrees: Int) {
        // The stand-in has no preview to turn, so the degrees are not kept.
    }

    @Implementation
    override fun takePicture(
        shutter: Camera.ShutterCallback?,
        raw: Camera.PictureCallback?,
        jpeg: Camera.PictureCallback?
    ) {
        // Callbacks run at once on the calling thread, and the preview is left as it was, while
        // the real Camera delivers them later on its event looper and stops the preview after the
        // picture.
        shutter?.onShutter()
        raw?.onPictureTaken(null, camera)
        val size = camera.parameters.pictureSize
        jpeg?.onPictureTaken(jpegOf(size.width, size.height), camera)
    }

    companion object {
        /** A grey JPEG with a white square in its top left quarter. */
        fun jpegOf(width: Int, height: Int): ByteArray {
            val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
            val graphics = image.createGraphics()
            graphics.color = java.awt.Color.GRAY
            graphics.fillRect(0, 0, width, height)
            graphics.color = java.awt.Color.WHITE
            graphics.fillRect(0, 0, width / 2, height / 2)
            graphics.dispose()
            return ByteArrayOutputStream().also { ImageIO.write(image, "jpg", it) }.toByteArray()
        }
    }
}
