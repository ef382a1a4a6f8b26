/*
 * Geometry helpers for fitting a camera buffer into a view. They detect the device's natural
 * orientation, convert Surface rotations to degrees, and give the FIT_IN or FILL_IN display size
 * as a fraction of the container.
 */
package io.gallero.sdk.ui.camera.util

import android.content.Context
import android.content.res.Configuration
import android.util.Size
import android.view.Surface
import android.view.View

object ScaleTypeTransform {
    /**
     * True when the device's natural orientation is portrait: the screen is portrait at rotation
     * 0 or 180, or landscape at 90 or 270.
     */
    @JvmStatic
    fun isNaturalPortrait(context: Context, rotation: Int): Boolean {
        // A phone upright at ROTATION_0 is portrait and not turned, so the result is true. The
        // same phone at ROTATION_90 is landscape and turned, still true. A tablet in landscape at
        // ROTATION_0 gives false. Square or undefined orientation counts as landscape.
        val portrait = context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
        val turned = rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270
        return portrait != turned
    }

    @JvmStatic
    fun rotationDegreesFromSurfaceRotation(rotation: Int): Int = when (rotation) {
        Surface.ROTATION_90 -> 90
        Surface.ROTATION_180 -> 180
        Surface.ROTATION_270 -> 270
        else -> 0
    }

    /**
     * The buffer fitted inside the container (FIT_IN), as its displayed size over the container
     * size per axis.
     */
    @JvmStatic
    fun getFitScaleWithBufferAspectRatio(container: View, bufferSize: Size): Pair<Float, Float> =
        scale(container, bufferSize, fill = false)

    /**
     * The buffer filling the container (FILL_IN), as its displayed size over the container size
     * per axis.
     */
    @JvmStatic
    fun getFillScaleWithBufferAspectRatio(container: View, bufferSize: Size): Pair<Float, Float> =
        scale(container, bufferSize, fill = true)

    private fun scale(container: View, bufferSize: Size, fill: Boolean): Pair<Float, Float> {
        val width = container.measuredWidth.toFloat()
        val height = container.measuredHeight.toFloat()
        // Before the container is measured, or for an empty buffer, the result is (1, 1), which
        // avoids dividing by zero.
        if (width == 0f || height == 0f || bufferSize.width == 0 || bufferSize.height == 0) return Pair(1f, 1f)
        val widthScale = width / bufferSize.width
        val heightScale = height / bufferSize.height
        // Example: a 480x640 buffer in a 360x640 container scales by max(0.75, 1) = 1 to fill,
        // giving (1.33, 1), and by 0.75 to fit, giving (1, 0.75). A value above 1 means the buffer
        // overflows that axis.
        val scale = if (fill) maxOf(widthScale, heightScale) else minOf(widthScale, heightScale)
        return Pair(bufferSize.width * scale / width, bufferSize.height * scale / height)
    }
}
