/*
 * Listener told when taking a picture is cancelled.
 */
package io.gallero.sdk.camera

interface CameraTakePictureCallback {
    fun onTakePictureCancelled()
}
