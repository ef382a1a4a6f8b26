package io.gallero.sdk.exceptions.camera

/**
 * A camera setting was given a value outside its range.
 */
class CameraConfigurationException(message: String?) : IllegalArgumentException(message)
