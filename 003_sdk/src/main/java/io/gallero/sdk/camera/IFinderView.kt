/*
 * A finder that is told the displayed preview size, for example 480x640 for a 640x480 frame turned
 * 90 degrees.
 */
package io.gallero.sdk.camera

interface IFinderView {
    /**
     * The preview frame size as displayed, and how it is fitted into the view.
     */
    fun setCameraParameters(previewWidth: Int, previewHeight: Int, cameraPreviewMode: CameraPreviewMode)
}
