/*
 * Receives each taken picture. CameraHost.saveImage calls every registered callback in turn and
 * hands them all the same finder list.
 */
package io.gallero.sdk.camera

import android.graphics.PointF

interface BasePictureCallback {
    /**
     * @param image JPEG bytes of the picture
     * @param imageOrientation clockwise rotation in degrees that shows the picture upright
     * @param finderPoints finder corners relative to the frame, clockwise from the top left, or
     * empty without a visible finder
     */
    fun onPictureTakenInternal(
        image: ByteArray,
        imageOrientation: Int,
        finderPoints: List<PointF>,
        isCapturedAutomatically: Boolean
    )
}
