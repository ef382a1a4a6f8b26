/*
 * Selects which camera CameraHost.getCameraId looks for by facing.
 */
package io.gallero.sdk.camera

/**
 * Which camera to use. FRONT_MIRRORED uses the front camera and mirrors the frames given to frame
 * handlers.
 */
enum class CameraModule {
    BACK,
    FRONT,
    FRONT_MIRRORED
}
