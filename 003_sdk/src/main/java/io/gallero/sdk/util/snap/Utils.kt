/*
 * Helpers that pick a focus mode on legacy Camera.Parameters. They only change the parameters
 * object, which takes effect once it is passed to Camera.setParameters.
 */
package io.gallero.sdk.util.snap

import android.hardware.Camera

object Utils {
    /**
     * Switches to the auto focus mode where the camera offers it.
     */
    @JvmStatic
    fun enableAutoFocus(parameters: Camera.Parameters) {
        setFocusMode(parameters, Camera.Parameters.FOCUS_MODE_AUTO)
    }

    /**
     * Switches to continuous picture focus, else continuous video focus, where the camera offers
     * one.
     */
    @JvmStatic
    fun enableContinuousFocus(parameters: Camera.Parameters) {
        setFocusMode(
            parameters,
            Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE,
            Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO
        )
    }

    private fun setFocusMode(parameters: Camera.Parameters, vararg modes: String) {
        // Modes are tried in order, and the first supported one wins. If none is supported, or the
        // camera gives no list, focusMode is left as it was.
        val supported = parameters.supportedFocusModes ?: return
        modes.firstOrNull { it in supported }?.let { parameters.focusMode = it }
    }
}
