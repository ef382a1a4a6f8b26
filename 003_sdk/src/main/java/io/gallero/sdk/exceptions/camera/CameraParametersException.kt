package io.gallero.sdk.exceptions.camera

/**
 * The camera's parameters could not be read or applied.
 */
class CameraParametersException(message: String?, cause: Throwable? = null) : RuntimeException(message, cause)
