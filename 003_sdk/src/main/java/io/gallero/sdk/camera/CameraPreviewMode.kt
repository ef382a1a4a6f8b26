/*
 * How the preview frame is scaled into the camera view.
 */
package io.gallero.sdk.camera

/**
 * FIT_IN letterboxes the whole preview frame inside the view, FILL_IN fills the view and crops the
 * overflow.
 */
enum class CameraPreviewMode {
    FIT_IN,
    FILL_IN
}
