/*
 * Consumer of preview frames, attached through a PreviewBuffer. Each Frame pairs the NV21 bytes
 * with the geometry needed to work on them: a finder rect in frame pixels, and the visible part as
 * fractions. For example, the visible part runs from 0.125 to 0.875 across when a 480-wide frame
 * is cropped to 360.
 */
package io.gallero.sdk.camera

import android.graphics.Rect
import android.graphics.RectF

interface FrameHandler {
    /**
     * Returns true when the frame is taken, so that later handlers skip it.
     */
    fun handleFrame(previewFrame: Frame): Boolean

    /**
     * An NV21 preview frame with its size and orientation, the finder rect in frame pixels (null
     * without a finder), the visible part of the frame relative to its size, and the finder
     * thresholds in pixels.
     */
    class Frame(
        val frame: ByteArray,
        val width: Int,
        val height: Int,
        val frameOrientation: Int,
        val finderRect: Rect?,
        val visibleRect: RectF,
        val finderInnerThreshold: Int,
        val finderOuterThreshold: Int
    )
}
