package io.gallero.sdk.camera

/**
 * Zoom limits as fractions of the camera's zoom range, 0 being no zoom and 1 the maximum.
 */
data class ZoomRange(val minZoomFactor: Float = 0f, val maxZoomFactor: Float = 1f)
