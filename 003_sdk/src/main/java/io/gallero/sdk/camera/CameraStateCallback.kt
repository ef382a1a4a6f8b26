/*
 * Listener for the camera view's resume and pause.
 */
package io.gallero.sdk.camera

interface CameraStateCallback {
    fun onResume()

    fun onPause()
}
