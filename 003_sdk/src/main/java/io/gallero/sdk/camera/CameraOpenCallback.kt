/*
 * Notified once a camera has opened. NULL is a listener that ignores the call.
 */
package io.gallero.sdk.camera

interface CameraOpenCallback {
    fun onCameraOpened()

    companion object {
        val NULL = object : CameraOpenCallback {
            override fun onCameraOpened() {
                // Do nothing
            }
        }
    }
}
