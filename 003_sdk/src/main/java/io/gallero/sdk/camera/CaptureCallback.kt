/*
 * A single listener, set through setCaptureCallback on the camera view.
 */
package io.gallero.sdk.camera

/**
 * Told when the camera has captured an image, before it is processed.
 */
interface CaptureCallback {
    fun onImageCaptured()
}
