package io.gallero.sdk.ui.camera

/**
 * A finder aspect ratio, width to height.
 */
data class FinderAspectRatio(val width: Double, val height: Double)
