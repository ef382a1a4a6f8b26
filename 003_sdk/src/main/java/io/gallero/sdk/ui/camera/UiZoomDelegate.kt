/*
 * Zoom control that UI code calls with a zoom ratio.
 */
package io.gallero.sdk.ui.camera

interface UiZoomDelegate {
    /**
     * Zooms to the given ratio, clamped to the camera's ratios.
     */
    fun setUiZoomLevel(zoomLevel: Float)
}
