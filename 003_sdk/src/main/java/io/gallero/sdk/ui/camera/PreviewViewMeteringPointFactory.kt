/*
 * Maps a point in preview-view pixels to the normalized buffer coordinates that a CameraX metering
 * point needs. convertPoint undoes the display chain in reverse: it removes the centring offset
 * and scale, un-mirrors a front camera, then rotates back by the sensor rotation. The preview
 * aspect ratio goes to the superclass. Without a preview size or a view size, it falls back to
 * plain view fractions.
 */
package io.gallero.sdk.ui.camera

import android.annotation.SuppressLint
import android.graphics.PointF
import android.util.Rational
import android.util.Size
import android.view.Display
import android.view.Surface
import androidx.camera.core.CameraInfo
import androidx.camera.core.CameraSelector
import androidx.camera.core.MeteringPointFactory
import androidx.camera.view.PreviewView

/**
 * Turns a point of the preview view into a metering point of the bound camera: the preview buffer
 * is scaled into the view by the scale type, turned by the sensor rotation and mirrored for a front
 * camera, as PreviewView shows it.
 */
@SuppressLint("RestrictedApi")
class PreviewViewMeteringPointFactory(
    display: Display?,
    cameraInfo: CameraInfo,
    private val previewSize: Size?,
    private val scaleType: PreviewView.ScaleType,
    private val viewWidth: Int,
    private val viewHeight: Int
) : MeteringPointFactory(previewSize?.let { Rational(it.width, it.height) }) {

    // Sensor rotation relative to the display's current rotation; ROTATION_0 is used when no
    // display is given.
    private val rotationDegrees = cameraInfo.getSensorRotationDegrees(display?.rotation ?: Surface.ROTATION_0)
    private val mirrored = cameraInfo.lensFacing == CameraSelector.LENS_FACING_FRONT

    override fun convertPoint(x: Float, y: Float): PointF {
        if (previewSize == null || viewWidth == 0 || viewHeight == 0) {
            // Falls back to plain view fractions. coerceAtLeast(1) keeps a zero view size from
            // dividing by zero.
            return PointF(x / viewWidth.coerceAtLeast(1), y / viewHeight.coerceAtLeast(1))
        }
        // The buffer as displayed: turned sides at 90 and 270.
        val turned = rotationDegrees % 180 != 0
        val shownWidth = (if (turned) previewSize.height else previewSize.width).toFloat()
        val shownHeight = (if (turned) previewSize.width else previewSize.height).toFloat()
        // The view uses FIT_CENTER or FILL_CENTER, so the shown buffer is centred either way.
        val scale = if (scaleType == PreviewView.ScaleType.FIT_CENTER) {
            minOf(viewWidth / shownWidth, viewHeight / shownHeight)
        } else {
            maxOf(viewWidth / shownWidth, viewHeight / shownHeight)
        }
        // Example: a 640x480 buffer at 90 degrees in a 360x640 FILL_CENTER view is shown as
        // 480x640, with scale max(0.75, 1) = 1. The centre tap (180, 320) gives u = (180 + 60) /
        // 480 = 0.5 and v = 0.5.
        var u = (x - (viewWidth - shownWidth * scale) / 2) / (shownWidth * scale)
        val v = (y - (viewHeight - shownHeight * scale) / 2) / (shownHeight * scale)
        if (mirrored) u = 1 - u
        // Back from the displayed orientation to the buffer's.
        return when (rotationDegrees) {
            // At 90 degrees, displayed y runs along the buffer's x and displayed x runs up the
            // buffer. The view's top-left (u 0.125, v 0) lands at buffer (0, 0.875).
            90 -> PointF(v, 1 - u)
            180 -> PointF(1 - u, 1 - v)
            270 -> PointF(1 - v, u)
            else -> PointF(u, v)
        }
    }
}
